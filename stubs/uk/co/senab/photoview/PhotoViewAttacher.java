// Stand-in for the PhotoView library class uk.co.senab.photoview.PhotoViewAttacher: only its tap
// listener interface, which the app's own image view calls.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }
}
