/*
 * Shows a goal card and lets the user share it as an image. startGoalShare opens the screen only
 * before a fixed opening moment. shareTo renders the view's drawing cache into a PNG under the
 * public Pictures directory and starts the share activity with request code 1. onActivityResult
 * then shows a toast with the outcome and deletes the image directory.
 */
package net.daum.android.solcalendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import net.daum.android.solcalendar.util.FileUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.share.ShareActivity;
import net.daum.android.solcalendar.share.ShareBar;
import net.daum.android.solcalendar.share.ShareService;
import net.daum.android.solcalendar.view.GoalShareView;
import net.daum.mf.tiara.TiaraBaseActivity;

public class GoalShareActivity extends TiaraBaseActivity {
    /**
     * A single fixed path is used by every instance, so each share overwrites the same file.
     */
    private static final File shareImageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "solcalendar/event/goal/share_image.png");

    public static boolean startGoalShare(Context context, String title) {
        Calendar now = Calendar.getInstance();
        Calendar openTime = Calendar.getInstance();
        // The seconds are zeroed but the milliseconds left over from getInstance remain. The
        // method returns true when it launched the screen and false from that moment onward.
        openTime.set(2015, Calendar.FEBRUARY, 1, 0, 0, 0);
        if (openTime.getTimeInMillis() > now.getTimeInMillis()) {
            Intent intent = new Intent();
            intent.setClass(context, GoalShareActivity.class);
            intent.putExtra("title", title);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.goal_share);

        findViewById(R.id.close).setOnClickListener(new GoalShareCloseListener(this));
        ((ShareBar) findViewById(R.id.share_bar)).setOnServiceClickListener(new ShareServiceClickListener(this));

        Intent intent = getIntent();
        GoalShareView shareView = (GoalShareView) findViewById(R.id.share_view);
        shareView.setTitle(intent.getStringExtra("title"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches shareTo. RESULT_OK shows the success toast, 2 shows the failure
        // toast and any other code shows nothing; the image is deleted in every case.
        if (requestCode == 1) {
            Logger.info("share result: " + resultCode);
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.goal_share_success, Toast.LENGTH_LONG).show();
            } else if (resultCode == 2) {
                Toast.makeText(this, R.string.goal_share_fail, Toast.LENGTH_LONG).show();
            }
            deleteShareImage();
        }
    }

    /**
     * The image is saved first; if saving fails, a failure toast is shown and no share screen is
     * launched.
     */
    final void shareTo(ShareService shareService) {
        String shareImage = saveShareImage();
        if (shareImage == null) {
            Toast.makeText(this, R.string.goal_share_fail, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = ShareActivity.createPhotoIntent(this, shareService, getString(R.string.goal_share_image_message), shareImage);
        startActivityForResult(intent, 1);
        Analytics.trackEvent("목표설정 이벤트 공유", shareService.name(), null, null);
    }

    private String saveShareImage() {
        GoalShareView shareView = (GoalShareView) findViewById(R.id.share_view);
        // This call runs before the drawing cache is captured, so whatever it changes in the view
        // appears in the saved image.
        shareView.updatePercentage(true);
        shareView.setDrawingCacheEnabled(true);

        Uri shareImageUri = null;
        Bitmap image = shareView.getDrawingCache();
        writeBitmap(image, shareImageFile);
        // writeBitmap only logs errors and removes the file when writing fails.
        if (!shareImageFile.exists()) {
            return null;
        }
        shareImageUri = Uri.fromFile(shareImageFile);
        return shareImageUri.toString();
    }

    /**
     * Writes the bitmap as a PNG (the quality value 100 has no effect on lossless PNG). Any
     * failure is logged and the file deleted; nothing is thrown to the caller.
     */
    private static void writeBitmap(Bitmap bitmap, File imageFile) {
        FileOutputStream out = null;
        try {
            File dir = imageFile.getParentFile();
            // mkdirs also returns false when the directory already exists, so isDirectory tells
            // that case apart from a real failure.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new IllegalStateException("Failed to create file: " + imageFile);
            }
            out = new FileOutputStream(imageFile);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Failed to write file: " + imageFile);
            }
        } catch (Throwable t) {
            Logger.error(t);
            imageFile.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    imageFile.delete();
                }
            }
        }
    }


    private void deleteShareImage() {
        // Deletes the whole parent directory, not just the image file.
        FileUtils.deleteRecursive(shareImageFile.getParentFile());
    }
}
