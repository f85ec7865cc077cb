/*
 * Builds Android intents for picking or capturing a photo, for asking the media scanner to index a
 * saved image, and for sending text or feedback through installed apps. The share and feedback
 * paths both ask the package manager for activities that handle plain-text ACTION_SEND and keep
 * those whose package name contains a fragment from one of two fixed lists. They then build one
 * intent per kept app, pinned to that app's package, and wrap them in a chooser. The photo path
 * wraps a gallery picker in a chooser and adds a camera capture option only when the device has a
 * camera and some activity can take the picture. When no listed app is installed, the share paths
 * fall back to an untargeted ACTION_SEND.
 */
package fi.fenravo.huutonet.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import fi.fenravo.huutonet.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntentUtils
{
    /**
     * Package-name fragments for messaging and social apps; isSocialApp matches by substring, so
     * each entry matches any package whose name contains it.
     */
    private static List<String> socialAppsPackageNames = Arrays.asList(
    "com.facebook.katana",
    "com.facebook.pages",
    "com.facebook.orca",
    "com.skype.raider",
    "kik.android",
    "com.viber.voip",
    "org.telegram.messenger",
    "com.tencent.mm",
    "com.twitter",
    "com.whatsapp",
    "org.apache.android.xmpp",
    "com.google.android.talk",
    "com.google.android.apps.docs.app.SendTextToClipboardActivity",
    "com.google.android.apps.plus"
    );
    /**
     * Fragments for email apps; the short entries "email" and "mail" match any package whose name
     * contains those words.
     */
    private static List<String> emailAppsPackageNames = Arrays.asList(
    "com.google.android.gm",
    "com.outlook",
    "com.yahoo",
    "com.fsck.k9",
    "email",
    "mail"
    );

    /**
     * Returns an image-capture intent that writes to outputFileUri, or null in three cases: the
     * device reports neither a back nor a front camera, no activity resolves the intent, or adding
     * the extra throws; callers read null as "offer no camera option".
     */
    private static Intent getCameraIntent(PackageManager packageManager, Uri outputFileUri)
    {
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
        {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Checked so that a camera option is offered only when some installed activity can
            // handle the capture intent.
            if (cameraIntent.resolveActivity(packageManager) != null)
            {
                try
                {
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    return cameraIntent;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Plain ACTION_GET_CONTENT for any image type, with no chooser, title or target package.
     */
    private static Intent getGalleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }

    /**
     * The gallery intent is the chooser's main target, and the camera intent, if any, is added as
     * an extra initial option, so the chooser still works when getCameraIntent returns null.
     */
    private static Intent getGalleryAndCameraIntent(PackageManager packageManager, CharSequence title, final Uri outputFileUri)
    {
        Intent galleryIntent = getGalleryIntent();

        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_INTENT, galleryIntent);

        Intent cameraIntent = getCameraIntent(packageManager, outputFileUri);
        if (cameraIntent != null)
        {
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }

        return intent;
    }

    /**
     * A null outputFileUri leaves a captured photo nowhere to go, so only the bare gallery intent
     * is returned, without a chooser or title; otherwise the chooser is built with the optional
     * camera entry.
     */
    public static Intent getAddPhotoIntent(PackageManager packageManager, CharSequence title, Uri outputFileUri)
    {
        if (outputFileUri == null)
        {
            return IntentUtils.getGalleryIntent();
        }
        else
        {
            return IntentUtils.getGalleryAndCameraIntent(packageManager, title, outputFileUri);
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the given URI so the media scanner picks up an
     * image saved there, such as one written by the camera intent above.
     */
    public static void addImageToGallery(Context context, Uri outputFileUri)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(outputFileUri);
        context.sendBroadcast(mediaScanIntent);
    }


    /**
     * Keeps the plain-text ACTION_SEND handlers that isEmailApp accepts, in the order the package
     * manager returns them; the result may be empty.
     */
    private static List<ResolveInfo> getEmailApps(PackageManager packageManager)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        List<ResolveInfo> emailAppsInfo = packageManager.queryIntentActivities(emailIntent, 0);

        List<ResolveInfo> emailApps = new ArrayList<>();

        for (ResolveInfo resolveInfo : emailAppsInfo)
        {
            if (isEmailApp(resolveInfo))
            {
                emailApps.add(resolveInfo);
            }
        }

        return emailApps;
    }

    /**
     * Runs the same query as getEmailApps but keeps each handler that either list matches.
     */
    private static List<ResolveInfo> getSharableApps(PackageManager packageManager)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> sharableAppsInfo = packageManager.queryIntentActivities(shareIntent, 0);

        List<ResolveInfo> sharableApps = new ArrayList<>();
        for (ResolveInfo resolveInfo : sharableAppsInfo)
        {
            if (isEmailApp(resolveInfo) || isSocialApp(resolveInfo))
            {
                sharableApps.add(resolveInfo);
            }
        }

        return sharableApps;
    }

    /**
     * Substring test against each social fragment; it returns on the first hit.
     */
    private static boolean isSocialApp(ResolveInfo app)
    {
        String packageName = app.activityInfo.packageName;

        for (String socialAppPackageName : socialAppsPackageNames)
        {
            if (packageName.contains(socialAppPackageName))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isEmailApp(ResolveInfo app)
    {
        String packageName = app.activityInfo.packageName;

        for (String emailAppPackageName : emailAppsPackageNames)
        {
            if (packageName.contains(emailAppPackageName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one ACTION_SEND per email app, each pinned to that app's package, with a fixed
     * recipient, the localized suggestion text as body and a subject made of the app name, "
     * Android " and the localized suggestion title.
     */
    public static Intent getImprovementSuggestionIntent(Context context)
    {
        List<ResolveInfo> resolveInfoList = IntentUtils.getEmailApps(context.getPackageManager());
        ArrayList<Intent> intentList = new ArrayList<>();

        String body = context.getString(R.string.i_suggest);

        for (ResolveInfo resolveInfo : resolveInfoList)
        {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.setPackage(resolveInfo.activityInfo.packageName);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Android " + context.getString(R.string.improvement_suggestion));
            intentList.add(emailIntent);
        }

        if (intentList.size() > 0)
        {
            // The first intent becomes the chooser's main target and is removed so it is not
            // listed twice; the rest go into EXTRA_INITIAL_INTENTS. With three email apps, one is
            // the target and two are extras; with one app, no extra is added.
            Intent openInChooser = Intent.createChooser(intentList.remove(0), context.getString(R.string.improvement_suggestion));
            if (intentList.size() > 0)
            {
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
            }
            return openInChooser;
        }
        else
        {
            // With no recognized email app, falls back to an untargeted ACTION_SEND that carries
            // only the body, with no recipient or subject, and leaves the choice of handler to the
            // system.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            return emailIntent;
        }
    }

    /**
     * Follows the same pattern as getImprovementSuggestionIntent but over both email and social
     * apps; the subject is attached only for email apps, and title labels the chooser.
     */
    public static Intent getShareIntent(PackageManager packageManager, String body, String subject, String title)
    {
        List<ResolveInfo> resolveInfoList = IntentUtils.getSharableApps(packageManager);
        ArrayList<Intent> intentList = new ArrayList<>();

        for (ResolveInfo resolveInfo : resolveInfoList)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(resolveInfo.activityInfo.packageName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            if (isEmailApp(resolveInfo))
            {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            intentList.add(shareIntent);
        }

        if (intentList.size() > 0)
        {
            Intent openInChooser = Intent.createChooser(intentList.remove(0), title);
            if (intentList.size() > 0)
            {
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
            }
            return openInChooser;        }
        else
        {
            // Fallback when no listed app is installed: an untargeted intent with the body only,
            // without a subject or chooser title.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            return emailIntent;
        }
    }
}
