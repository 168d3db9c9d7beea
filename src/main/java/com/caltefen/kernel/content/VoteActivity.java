/*
 * Shows a VoteFragment for the list position passed in the "pos" intent extra, with a banner ad
 * when MainContext enables ads. The ad view receives the activity's pause, resume and destroy
 * calls. Static helpers handle the photo editor's RESULT_OK: onEditorResult copies the edited
 * image under a free "_edited_NNN" name into the public Pictures directory, or into a private
 * directory when external storage is not mounted. It then tells the media scanner and, unless the
 * sharing mode is NONE, queues the image with DataUploader. A cancelled editor result closes the
 * activity.
 */
package com.caltefen.kernel.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.caltefen.kernel.DataUploader;
import com.caltefen.kernel.FacebookCancelAuthRequest;
import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.R;
import com.caltefen.kernel.Storage;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class VoteActivity extends FragmentActivity implements VoteFragment.PhotoTap,
        FacebookCancelAuthRequest.FacebookCancelAuthDlgListener {

    /**
     * Request code that onActivityResult matches. The editor must be started for result with this
     * value for its answer to be handled here.
     */
    public static final int PHOTOEDITOR_REQUEST = 432;
    AdView m_adView;
    /**
     * Static and overwritten by every putFile call, so it holds only the most recently saved copy.
     */
    private static File savedCopy;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vote_activity_layout);
        if(MainContext.isAdEnabled()) {
            addAdView();
        }
        // The intent must carry extras, or getExtras() returns null and this call throws. A
        // missing "pos" key reads as 0.
        int pos = getIntent().getExtras().getInt("pos");

        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        VoteFragment vote = new VoteFragment();
        vote.setArguments(bundle);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.vote_frame, vote);
        ft.commit();
    }
    
    @Override
    protected void onDestroy() {
        if (m_adView != null) {
            m_adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (m_adView != null) {
            m_adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_adView != null) {
            m_adView.resume();
        }
    }

    private void addAdView(){
        SharedPreferences prefs = this.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
        // The ad unit id comes from the default preferences. The banner is added to R.id.adLayout,
        // so the layout must contain that LinearLayout.
        String adId = prefs.getString(Const.DEFAULT_ADMOB_ID, "");
        LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
        m_adView = new AdView(this);
        m_adView.setAdUnitId(adId);
        m_adView.setAdSize(AdSize.SMART_BANNER);
        layout.addView(m_adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        m_adView.loadAd(adRequest);
    }
    
    @Override
    public void photoTap (boolean isVisible) {

    }

    /** "Try again" after Facebook refused the publish permission: the like asks again. */
    @Override
    public void onDialogPositiveClick (DialogFragment dialog) {
        findViewById(R.id.vote_btn_1_like).performClick();
    }

    @Override
    public void onDialogNegativeClick (DialogFragment dialog) {
    }

    public static void copyFile (File src, File dst) throws IOException {

        // Deletes an existing target first, so the copy replaces it rather than adding to it.
        if (dst.exists()) {
            dst.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream. Both streams are
            // closed in the finally block even when a read or write throws.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    private static void putFile (Context context, File new_path_dir, File fileForUpload, File from_full, String name)
            throws IOException {

        // getNewName picks a name not yet used in new_path_dir. The media-scan broadcast then lets
        // gallery apps index the new file.
        savedCopy = new File(new_path_dir, getNewName(new_path_dir, name));
        Log.d("DEBUG", savedCopy.getAbsolutePath());
        copyFile(from_full, savedCopy);
        Log.d("DEBUG", savedCopy.getAbsolutePath());
        Uri contentUri = Uri.fromFile(savedCopy);
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * For a name without "_edited", "IMG_1.jpg" becomes "IMG_1_edited_100.jpg", since every ".jpg"
     * is replaced; when an earlier save took that name, the counter goes on from it.
     */
    private static String getNewName (File new_path_dir, String name) {

        String newName;
        // This branch needs the name to end in three digits followed by ".jpg". Otherwise
        // substring or Integer.valueOf throws, and that exception is not the IOException caught in
        // onEditorResult.
        if (name.contains("_edited")) {
            File[] files = new_path_dir.listFiles();
            ArrayList<String> fileNames = new ArrayList<String>();
            for (File ff : files) {
                fileNames.add(ff.getName());
            }
            // three-digit counter right before ".jpg"
            int i = name.length();
            // For "a_edited_105.jpg" (length 16), substring(9, 12) gives "105".
            String counterText = name.substring(i - 7, i - 4);
            int counter = Integer.valueOf(counterText);
            int indx = name.indexOf("_edited");
            String baseName = name.substring(0, indx);
            // Post-increment uses counter first: "a_edited_105.jpg" tries "a_edited_105.jpg", then 106,
            // 107 and so on until the name is free in new_path_dir. At 999 the counter
            // becomes "100".
            newName = baseName + "_edited_" + (counter == 999 ? "100" : counter++) + ".jpg";
            if (fileNames.contains(newName)) {
                while (fileNames.contains(newName)) {
                    newName = baseName + "_edited_" + (counter == 999 ? "100" : counter++) + ".jpg";
                }

            }
        }
        else {
            // If "IMG_1_edited_100.jpg" already exists, the recursive call takes the "_edited"
            // branch. It tries 100, which is taken, then 101, and so on.
            newName = name.replace(".jpg", "_edited_" + "100.jpg");
            if (new File(new_path_dir, newName).exists()) {
                newName = getNewName(new_path_dir, newName);
            }
        }
        return newName;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only PHOTOEDITOR_REQUEST is handled. Any result code other than RESULT_OK or
        // RESULT_CANCELED leaves the activity open and does nothing.
        switch (requestCode) {
            case PHOTOEDITOR_REQUEST:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        onEditorResult(this, data);
                        break;

                    case Activity.RESULT_CANCELED:
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * The editor's RESULT_OK for PHOTOEDITOR_REQUEST, also taken by the launcher: saves a copy and
     * may queue an upload.
     */
    public static void onEditorResult (Context context, Intent data) {
                        try {
                            Log.d("DEBUG", "START PHTED RESULT FROM GALLERy");
                            // All values come from the editor's result extras. "result_source"
                            // must be present, because new File(null) throws NullPointerException.
                            String newHash = data.getExtras().getString("result_hash");
                            String resultPathFull = data.getExtras().getString(
                                    "result_path_image_full");
                            String tag = data.getExtras().getString("key_selected");
                            int sharingMode = data.getExtras().getInt("shar_mode");
                            Boolean fbShare = data.getExtras().getBoolean("fb_share");
                            String time = data.getExtras().getString("result_time");
                            String srcPath = data.getExtras().getString("result_source");
                            File fileForUpload = new File(srcPath);
                            Boolean saveToDeviceFlag = data.getExtras().getBoolean(
                                    "save_to_device_flag");
                            String caption = data.getExtras().getString("result_caption");

                            StringBuilder sb = new StringBuilder();
                            sb.append("Photo has been saved");
                            // sharingMode 0 reads "saved."; any other value reads "saved and
                            // shared.". The toast appears once the copy is made.
                            sb.append(sharingMode == 0 ? "." : " and shared.");
                            if (!Storage.CONTENT_FULL.exists()) {
                                Storage.CONTENT_FULL.mkdir();
                            }
                            if (!Storage.TMP_IMAGE_DIR.exists()) {
                                Storage.TMP_IMAGE_DIR.mkdirs();
                            }
                            File from_full = new File(resultPathFull);

                            String name = fileForUpload.getName();
                            // Adds ".jpg" when it is missing, since getNewName builds its names
                            // around that suffix.
                            if (!name.contains(".jpg")) {
                                name = name + ".jpg";
                            }
                            // Environment.getExternalStoragePublicDirectory gives the shared
                            // Pictures folder when external storage is mounted. Otherwise the copy
                            // goes to the app-private "data" directory.
                            File new_path_dir = Utils.externalStorageIsMounted() ? Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                    : context.getDir("data", Context.MODE_PRIVATE);
                            if (!new_path_dir.exists()) {
                                new_path_dir.mkdir();
                            }
                            putFile(context, new_path_dir, fileForUpload, from_full, name);
                            Toast.makeText(context, sb.toString(),
                                    Toast.LENGTH_LONG).show();

                            // sharingMode is used as an index into SharingType's constants in
                            // declaration order. A value outside that range throws
                            // ArrayIndexOutOfBoundsException, and only IOException is caught here.
                            DataUploader.SharingType sharingType = DataUploader.SharingType.class.getEnumConstants()[sharingMode];
                            Log.d("DEBUG", String.valueOf(sharingMode));
                            if (sharingType != DataUploader.SharingType.NONE) {

                                // The uploader is initialised with this context before
                                // getInstance() is used to queue the full-size image along with
                                // its tag, hash, Facebook flag and caption.
                                DataUploader.initUploader(context);

                                DataUploader.getInstance().putDatatoQueue(from_full, sharingType, tag,
                                        newHash, fbShare, caption);
                            }
                        } catch (IOException ioe) {
                            // An IOException is logged and told, and the activity stays open.
                            Log.d("DEBUG", "START PHTED RESULT IO EXCEPTION");
                            Toast.makeText(context, "Photo has not been saved.",
                                    Toast.LENGTH_LONG).show();
                        }
    }
}
