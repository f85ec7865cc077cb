/*
 * Mutable record for one screen's settings: texts, carousel pages, buttons, image, backgrounds,
 * divider, a nested skip screen and three integer counters, each read and written through a plain
 * getter and setter. Only the constructor's screenType is set at creation, so every other
 * reference field stays null, each int 0 and animateViews false until its setter runs. No setter
 * validates or copies its argument.
 */
package fi.fenravo.kit.sanomakit_fue_v2.model;

import java.util.List;

public class BaseScreenData {
    private String screenType;
    private Text title;
    private Text subtitle ;
    /**
     * Stored by reference, so a caller that edits the list it passed in or got back changes this
     * screen's pages too.
     */
    private List<CarouselPage> carousel;
    private CarouselIndicatorType carouselIndicatorType;
    /**
     * An int with no unit or range check here; it reads 0 until set.
     */
    private int buttonContainerHeight;
    private Button actionButton;
    private Button leftButton;
    private Button rightButton;
    private Image image;
    private String backgroundAsset;
    private ColorCode backgroundColor;
    private String buttonBackgroundAsset;
    private ColorCode buttonBackgroundColor;
    private Divider buttonDivider;
    /**
     * A second instance of this same class; nothing here stops a chain or a cycle of skip screens,
     * so code walking getSkip must handle that itself.
     */
    private BaseScreenData skip;
    /**
     * These three counters have no range check; a negative value is stored as given.
     */
    private int numberOfSkippedPages;
    private int continueAfter;
    private int closeAfter;
    private boolean animateViews;

    /**
     * screenType is not checked, so null is accepted and returned unchanged by getScreenType.
     */
    public BaseScreenData(String screenType) {
        this.screenType = screenType;
    }

    /**
     * The type can be replaced after construction, so screenType is not fixed for the life of the
     * object.
     */
    public void setScreenType(String screenType) {
        this.screenType = screenType;
    }

    public Text getTitle() {
        return title;
    }

    public void setTitle(Text title) {
        this.title = title;
    }

    public Text getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(Text subtitle) {
        this.subtitle = subtitle;
    }

    public String getScreenType() {
        return screenType;
    }

    public List<CarouselPage> getCarousel() {
        return carousel;
    }

    /**
     * Keeps the caller's list itself rather than a copy; null is allowed and getCarousel then
     * returns null.
     */
    public void setCarousel(List<CarouselPage> carousel) {
        this.carousel = carousel;
    }

    public CarouselIndicatorType getCarouselIndicatorType() {
        return carouselIndicatorType;
    }

    public void setCarouselIndicatorType(CarouselIndicatorType carouselIndicatorType) {
        this.carouselIndicatorType = carouselIndicatorType;
    }

    public int getButtonContainerHeight() {
        return buttonContainerHeight;
    }

    public void setButtonContainerHeight(int buttonContainerHeight) {
        this.buttonContainerHeight = buttonContainerHeight;
    }

    public Button getActionButton() {
        return actionButton;
    }

    public void setActionButton(Button actionButton) {
        this.actionButton = actionButton;
    }

    public Button getLeftButton() {
        return leftButton;
    }

    public void setLeftButton(Button leftButton) {
        this.leftButton = leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    public void setRightButton(Button rightButton) {
        this.rightButton = rightButton;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getBackgroundAsset() {
        return backgroundAsset;
    }

    public void setBackgroundAsset(String backgroundAsset) {
        this.backgroundAsset = backgroundAsset;
    }

    public ColorCode getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(ColorCode backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getButtonBackgroundAsset() {
        return buttonBackgroundAsset;
    }

    public void setButtonBackgroundAsset(String buttonBackgroundAsset) {
        this.buttonBackgroundAsset = buttonBackgroundAsset;
    }

    public ColorCode getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public void setButtonBackgroundColor(ColorCode buttonBackgroundColor) {
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    public Divider getButtonDivider() {
        return buttonDivider;
    }

    public void setButtonDivider(Divider buttonDivider) {
        this.buttonDivider = buttonDivider;
    }

    public BaseScreenData getSkip() {
        return skip;
    }

    /**
     * Passing this same object makes the screen its own skip screen, since nothing checks for it.
     */
    public void setSkip(BaseScreenData skip) {
        this.skip = skip;
    }

    public int getNumberOfSkippedPages() {
        return numberOfSkippedPages;
    }

    public void setNumberOfSkippedPages(int numberOfSkippedPages) {
        this.numberOfSkippedPages = numberOfSkippedPages;
    }

    public int getContinueAfter() {
        return continueAfter;
    }

    public void setContinueAfter(int continueAfter) {
        this.continueAfter = continueAfter;
    }

    public int getCloseAfter() {
        return closeAfter;
    }

    public void setCloseAfter(int closeAfter) {
        this.closeAfter = closeAfter;
    }

    public boolean isAnimateViews() {
        return animateViews;
    }

    public void setAnimateViews(boolean animateViews) {
        this.animateViews = animateViews;
    }
}
