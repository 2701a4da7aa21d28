/*
 * Base activity for pages that hold one photo, with the camera, gallery, rotate and filter buttons
 * supplied by a subclass layout. A photo comes back through onActivityResult, either from the
 * camera (written to a temporary file chosen by setFile) or from a gallery pick. It is decoded at
 * half size into static bmPhoto, copied to bmPhotoOriginal and shown in static ivPhoto. Field
 * state is loaded and saved through Utils with the elements map and static page id, as in Page.
 * The static bitmaps, flag and view outlive the instance and are reset by each onCreate.
 */
package com.galvalor.mycreativediary.pageController;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.galvalor.mycreativediary.CalendarPage;
import com.galvalor.mycreativediary.PhotoFilter;
import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.Utils;
import com.galvalor.mycreativediary.VariableStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PagePicture extends Activity {

    protected Map<String, View> elements = new HashMap<>();
    protected Map<View, View> mAlign = new HashMap<>();
    /**
     * Set by setFile just before the camera starts. A camera result is handled only while this is
     * non-null.
     */
    protected Uri outputFileUri = null;
    /**
     * bmPhoto is what ivPhoto shows. bmPhotoOriginal is a fresh copy taken after every load and
     * every rotation.
     */
    public static Bitmap bmPhoto, bmPhotoOriginal;
    /**
     * Set true on each load and each rotation; nothing in this class resets it.
     */
    public static boolean bChanged;
    public static int iPageID;
    public static ImageView ivPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.permissionRequester(this);

        // Bitmaps left by an earlier picture page are recycled and nulled. Each new page therefore
        // starts without a photo, and the rotate and filter buttons stay hidden until one loads.
        if (bmPhoto!=null) bmPhoto.recycle();
        if (bmPhotoOriginal!=null) bmPhotoOriginal.recycle();
        bmPhoto = null; bmPhotoOriginal = null;

        iPageID = getIntent().getIntExtra("page_id", 0);

        CalendarPage.deepDown(elements, (ViewGroup) findViewById(R.id.screen));

        ivPhoto = findViewById(R.id.photo);
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        ViewGroup.LayoutParams params = ivPhoto.getLayoutParams();
        // The view becomes a square 90 percent of the visible width. For example, a
        // 1080-pixel-wide frame gives 1080*90/100 = 972 for both sides. Multiplying before
        // dividing keeps the integer rounding to one step.
        params.height = rect.width()*90/100;
        params.width = rect.width()*90/100;

        ivPhoto.setLayoutParams(params);

        mAlign = Utils.loadAllState(elements, iPageID, findViewById(R.id.screen), PagePicture.this);
        // No saved state means edit mode, so the gallery and camera buttons appear alongside
        // btnEdit.
        if (mAlign.size() == 0) {
            findViewById(R.id.btnLine).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
            findViewById(R.id.gallery).setVisibility(View.VISIBLE);
            findViewById(R.id.camera).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
        switch (requestCode) {
            // ALLOWED is the request code permissionRequester uses. After a grant, the
            // requester runs again.
            case VariableStorage.ALLOWED: {
                // Only the first grant result is checked; a denial leaves the requester unrun.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.permissionRequester(PagePicture.this);
                }
            }
        }
    }

    public void onBackPressed(){
        Utils.testAllState(elements, iPageID, this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer picture page may have taken the static view already.
        if (ivPhoto == findViewById(R.id.photo)) ivPhoto = null;
    }

    public void edit(View v){
        Utils.editClick(elements, mAlign, PagePicture.this);
        findViewById(R.id.btnLine).setVisibility(View.GONE);
        findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.gallery).setVisibility(View.VISIBLE);
        findViewById(R.id.camera).setVisibility(View.VISIBLE);
        // Rotate and filter are offered only when a bitmap is loaded, because rotatePhoto reads
        // bmPhoto's width and height.
        if (bmPhoto!=null) {
            findViewById(R.id.rotate).setVisibility(View.VISIBLE);
            findViewById(R.id.filter).setVisibility(View.VISIBLE);
        }
    }

    public void save(View v){
        Utils.saveAllState(elements, iPageID, this);
        if (getParent()!=null)
            getParent().finish();
        finish();
    }

    private void setFile(){
        // Names run from tmp0.jpg to tmp999998.jpg in CalendarPage.mediaStorageDir. A leftover
        // file with the chosen name is deleted first, and a failed delete throws.
        String mImageName = "tmp" + (new Random().nextInt(999999)) + ".jpg";
        File imageFile = new File(CalendarPage.mediaStorageDir, mImageName);
        if (imageFile.exists()) {
            if (!imageFile.delete()){
                throw new RuntimeException("Can't delete temp file");
            }
        }
        outputFileUri = Uri.fromFile(imageFile);
    }

    public void takePhoto(View v){
        try {
            // Any exception from setFile or from starting the camera is printed, and the camera is
            // not opened.
            setFile();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The camera and gallery request codes must match onActivityResult.
            startActivityForResult(intent, VariableStorage.PICK_PHOTO_FROM_CAMERA);
        }catch (Exception e){ e.printStackTrace();}
    }

    public void takeGallery(View v){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type may be chosen; the pick comes back with its Uri in the result data.
        intent.setType("image/*");
        startActivityForResult(intent, VariableStorage.PICK_PHOTO_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result changes nothing, including button visibility.
        if (resultCode==RESULT_OK){
            if (requestCode==VariableStorage.PICK_PHOTO_FROM_GALLERY) {
                // RESULT_OK with null data is ignored.
                if (data==null) {
                    return;
                }
                try {
                    InputStream pictureInputStream = getContentResolver().openInputStream(data.getData());
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // Decodes at half size per side, so a quarter of the pixels: a 4000x3000 image
                    // becomes 2000x1500.
                    bitmapOptions.inSampleSize = 2;
                    // A stream that cannot be decoded gives null. createBitmap then throws
                    // NullPointerException, which is caught below; the stream is closed before.
                    bmPhoto = BitmapFactory.decodeStream(pictureInputStream, null, bitmapOptions);
                    if (pictureInputStream != null) {
                        pictureInputStream.close();
                    }
                    bmPhotoOriginal = Bitmap.createBitmap(bmPhoto);
                    bChanged = true;
                    PagePicture.ivPhoto.setImageBitmap(bmPhoto);
                } catch (IOException | NullPointerException e) { e.printStackTrace(); }
                // gallery
            } else if (requestCode==VariableStorage.PICK_PHOTO_FROM_CAMERA && outputFileUri !=null) {
                try {
                    File pictureFile = new File(outputFileUri.getPath());
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inSampleSize = 2;
                    FileInputStream pictureInputStream = new FileInputStream(pictureFile);
                    bmPhoto = BitmapFactory.decodeStream(pictureInputStream, null, bitmapOptions);
                    pictureInputStream.close();
                    // contentEquals is case sensitive, so only a manufacturer string of exactly
                    // "samsung" gets the extra 90-degree clockwise turn.
                    if ("samsung".contentEquals(Build.MANUFACTURER)){
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        // The turn swaps the sides, so 2000x1500 becomes 1500x2000.
                        bmPhoto = Bitmap.createBitmap(bmPhoto, 0, 0, bmPhoto.getWidth(), bmPhoto.getHeight(), matrix, true); // rotating bitmap
                    }
                    bmPhotoOriginal = Bitmap.createBitmap(bmPhoto);
                    bChanged = true;
                    PagePicture.ivPhoto.setImageBitmap(bmPhoto);
                    // The temp file goes only after decoding. A failed delete throws
                    // RuntimeException, which the catch does not cover. A file that cannot be
                    // decoded gives null, and createBitmap's NullPointerException is caught.
                    if (!pictureFile.delete()){
                        throw new RuntimeException("Can't delete temp file");
                    }
                }catch (IOException | NullPointerException e){ e.printStackTrace();}
                // camera
            }if (bmPhoto!=null) {
                findViewById(R.id.rotate).setVisibility(View.VISIBLE);
                findViewById(R.id.filter).setVisibility(View.VISIBLE);
            }
        }
    }

    public void rotatePhoto(View v){
        // Each call turns the photo 90 degrees clockwise and then replaces bmPhotoOriginal, so the
        // stored original always has the rotated orientation.
        bChanged = true;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bmPhoto = Bitmap.createBitmap(bmPhoto, 0, 0, bmPhoto.getWidth(), bmPhoto.getHeight(), matrix, true); // rotating bitmap
        bmPhotoOriginal = Bitmap.createBitmap(bmPhoto);
        PagePicture.ivPhoto.setImageBitmap(bmPhoto);
    }

    public void filterPhoto(int page){
        // The page number travels as the "page" extra; subclasses pass their own number from their
        // button handler.
        Intent intent = new Intent(getApplicationContext(), PhotoFilter.class);
        intent.putExtra("page", page);
        startActivity(intent);
    }

    public void share(View v){
        Utils.shareBitmapFromView(this, findViewById(R.id.screen));
    }

    public void color(View v){
        Utils.changeBgColor(this, findViewById(R.id.screen));
    }

    public void sticker(View v){
        Utils.addSticker(this);
    }


}
