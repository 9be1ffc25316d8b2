/*
 * Builds a fixed-size grid cell showing a scaled thumbnail of an image or video file, with an
 * overlay layer that marks the cell as selected. The constructor inflates the layout and pads the
 * cell according to its grid position. If the file exists, it decodes the thumbnail on a
 * background AsyncTask and sets it on the preview once done. Type 0 is treated as an image and any
 * other value as a video. The checked state is kept as an int, 0 or 1, in step with the overlay's
 * visibility.
 */
package com.minolin.usbwebcamera.view.entry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minolin.usbwebcamera.R;

import java.io.File;

/**
 *  GalleryEntryView class. Entry of the gallery grid. It shows a thumbnail of a picture or video.
 */
public class GalleryEntryView extends RelativeLayout {

    private File file = null;
    private ImageView preview = null;
    private RelativeLayout checkedLayer = null;
    private int type = 0;
    private int checked = 0;

    public GalleryEntryView(Context context, AttributeSet attrs, File file, final int type, int relativePosition, final int thumbWidth, final int thumbHeight, int separation) {
        super(context, attrs);

        // Extract and inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_gallery_entry_view, this, true);

        preview = findViewById(R.id.customGalleryEntryView_previewImageView);
        checkedLayer = findViewById(R.id.customGalleryEntryView_checkedLayerRelativeLayout);

        // Set small padding depending the relative position in the grid
        switch (relativePosition){

            // Position 2 gets only bottom spacing, position 3 gets left and bottom, and any other
            // value gets right and bottom. The separation value is used directly as pixels.
            case 2: this.setPadding(0, 0, 0, separation); break;

            case 3: this.setPadding(separation, 0, 0, separation); break;

            default: this.setPadding(0, 0, separation, separation);
        }

        this.file = file;
        this.type = type;

        // Load local thumbnail if it exists
        if (this.file.exists()){

            // Local class that captures type, thumbWidth, thumbHeight and the preview view from
            // the constructor.
            class ThumbnailTask extends AsyncTask<File, Void, Bitmap> {

                public Bitmap loadThumbnail(File... fileParams) {

                    // Get values from received params
                    File actualFile = fileParams[0];

                    Bitmap bitmap = null;

                    // Get the proper bitmap depending on the file type (0 = image)
                    if (type == 0) {
                        // Decodes the image at full resolution before scaling it down.
                        bitmap = BitmapFactory.decodeFile(actualFile.getAbsolutePath());
                    } else {
                        bitmap = ThumbnailUtils.createVideoThumbnail(actualFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    }

                    // Crop bitmap
                    if (bitmap != null) {
                        int newWidth = 0;
                        int newHeight = 0;

                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        // Example: a 1920x1080 image with thumbWidth 300 gives newHeight =
                        // 1080*300/1920 = 168 after integer division. A 1080x1920 portrait with
                        // thumbHeight 300 gives newWidth = 168 and newHeight = 300. Square images
                        // take the landscape branch.
                        if (width >= height) {

                            // Landscape
                            newWidth = thumbWidth;
                            newHeight = (height * thumbWidth) / width;

                        } else {

                            // Portrait
                            newWidth = (width * thumbHeight) / height;
                            newHeight = thumbHeight;
                        }

                        // The target size keeps the source aspect ratio, so the crop removes at
                        // most a rounding remainder. The long side matches the cell and the short
                        // side is smaller.
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
                    }

                    return bitmap;

                }

                public void showThumbnail(Bitmap bitmap){

                    // A file that cannot be decoded yields null, and the preview keeps whatever
                    // the layout shows.
                    if (bitmap != null){
                        preview.setImageBitmap(bitmap);
                    }
                }

                @Override
                protected Bitmap doInBackground(File... params) {
                    return loadThumbnail(params);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    showThumbnail(bitmap);
                }
            }

            // Show thumbnail depending the current file type
            ThumbnailTask thumbnailTask = new ThumbnailTask();
            // loadThumbnail runs off the UI thread. onPostExecute then sets the bitmap on the UI
            // thread.
            thumbnailTask.execute(this.file);
        }

        // Set view layout params
        LayoutParams relParams = new RelativeLayout.LayoutParams(thumbWidth, thumbHeight);

        // The cell is sized to the thumbnail box whether or not the file exists or the thumbnail
        // loads.
        this.setLayoutParams(relParams);
    }

    public boolean isChecked() {
        return (checked == 1);
    }

    public File getFile(){
        return this.file;
    }

    public int getType(){
        return type;
    }

    public void setChecked(int checked) {

        // Any nonzero argument counts as checked and is stored as 1, which is what isChecked tests
        // for.
        if (checked == 0){
            this.checkedLayer.setVisibility(View.GONE);
            this.checked = 0;
        }else{
            this.checkedLayer.setVisibility(View.VISIBLE);
            this.checked = 1;
        }
    }
}
