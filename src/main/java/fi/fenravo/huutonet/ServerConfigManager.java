package fi.fenravo.huutonet;

import android.util.Log;

import fi.fenravo.huutonet.controller.ConfigController;
import fi.fenravo.huutonet.model.Categories;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.model.Region;
import fi.fenravo.huutonet.model.SearchHitsResponse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Singleton holding the server's configuration lists: the category tree and the regions. Both are
 * loaded through ConfigController by loadConfig, which the Application calls once at start. Until
 * they arrive the getters give empty lists; registered observers get the main and section
 * categories (or the failure) on the main thread when the categories arrive.
 */
public class ServerConfigManager {

    private static final String LOG_TAG = ServerConfigManager.class.getSimpleName();

    private static ServerConfigManager instance;

    private Categories categories = new Categories();
    private List<Region> regions = new ArrayList<Region>();
    private final LinkedHashSet<Observer<List<Category>>> configObservers = new LinkedHashSet<Observer<List<Category>>>();

    private ServerConfigManager() {
    }

    /**
     * Creates the instance on first use.
     */
    public static synchronized ServerConfigManager getInstance() {
        if (instance == null) {
            instance = new ServerConfigManager();
        }
        return instance;
    }

    /**
     * Requests categories and regions. ConfigController.initInstance (and before it
     * HttpManager.initInstance) must have run.
     */
    public void loadConfig() {
        ConfigController.getInstance().getCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CategoriesObserver());
        ConfigController.getInstance().getRegions()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RegionsObserver());
    }

    /**
     * Adding the same observer twice keeps one registration; unregister it when its screen goes.
     */
    public void registerConfigObserver(Observer<List<Category>> observer) {
        if (observer != null) {
            configObservers.add(observer);
        }
    }

    public void unregisterConfigObserver(Observer<List<Category>> observer) {
        if (observer != null) {
            configObservers.remove(observer);
        }
    }

    /**
     * @return the category tree; empty, never null, until loaded
     */
    public Categories getCategories() {
        return categories;
    }

    /**
     * @return main categories each followed by its section categories
     */
    public List<Category> getMainAndSectionCategories() {
        return categories.getMainAndSectionCategories();
    }

    /**
     * @return the regions in the server's order; empty until loaded
     */
    public List<Region> getRegions() {
        return regions;
    }

    private class CategoriesObserver implements Observer<Categories> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            Log.e(LOG_TAG, "Loading categories failed: " + e);
            for (Observer<List<Category>> observer : new ArrayList<Observer<List<Category>>>(configObservers)) {
                observer.onError(e);
            }
        }

        @Override
        public void onNext(Categories loaded) {
            categories = loaded;
            List<Category> mainAndSection = loaded.getMainAndSectionCategories();
            // A copy, so that observers may unregister themselves while being told.
            for (Observer<List<Category>> observer : new ArrayList<Observer<List<Category>>>(configObservers)) {
                observer.onNext(mainAndSection);
            }
        }
    }

    private class RegionsObserver implements Observer<SearchHitsResponse> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            Log.e(LOG_TAG, "Loading regions failed: " + e);
        }

        @Override
        public void onNext(SearchHitsResponse response) {
            List<Region> loaded = new ArrayList<Region>();
            if (response.results != null && response.results.region != null) {
                for (SearchHitsResponse.Result result : response.results.region) {
                    Region region = new Region();
                    region.name = result.name;
                    region.value = result.value;
                    loaded.add(region);
                }
            }
            regions = loaded;
        }
    }
}
