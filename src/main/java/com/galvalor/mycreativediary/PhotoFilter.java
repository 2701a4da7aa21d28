/*
 * Shows a grid of filtered, square previews of a diary page's photo and applies the tapped filter
 * to that page. onCreate takes the source bitmap from the static fields of the page class chosen
 * by the "page" extra, builds the filter list and lays out previews through drawImage. Each
 * preview carries its Filter as the view tag, so onClick can apply the same filter to the
 * full-size original and hand the result back to the page.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.galvalor.mycreativediary.pageController.Page_12;
import com.galvalor.mycreativediary.pageController.Page_19;
import com.galvalor.mycreativediary.pageController.Page_24;
import com.galvalor.mycreativediary.pageController.Page_26;
import com.galvalor.mycreativediary.pageController.Page_27;

import java.util.ArrayList;
import java.util.List;

public class PhotoFilter extends Activity implements View.OnClickListener {
	private int iPage;
	private int iSize;
	private List<Filter> filters = new ArrayList<Filter>(18);
	private Bitmap bmPhotoOriginal;
	private GridLayout glFilters;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_filter);
		
		Bundle page = getIntent().getExtras();
		// A missing extra gives 0, which matches no case, leaves bmPhotoOriginal null and so
		// closes the screen.
		iPage = page.getInt("page", 0);
		switch(iPage){
		case 12:
			bmPhotoOriginal = Page_12.bmPhotoOriginal;
			break;
		case 19:
			bmPhotoOriginal = Page_19.bmPhotoOriginal;
			break;
		case 24:
			bmPhotoOriginal = Page_24.bmPhotoOriginal;
			break;
		case 26:
			bmPhotoOriginal = Page_26.bmPhotoOriginal;
			break;
		case 27:
			bmPhotoOriginal = Page_27.bmPhotoOriginal;
			break;
		}
		if(bmPhotoOriginal == null) {
			finish();
			return;
		}
		
		Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		// The visible window width less 4 pixels is split into three columns, e.g. 1080 gives
		// (1080-4)/3 = 358.
		iSize = (rectangle.width()-4)/3;
		
		glFilters = findViewById(R.id.filters);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrix cm1 = new ColorMatrix(cm);
		ColorMatrix cm2 = new ColorMatrix();
		cm2.setScale(1f, 1f, 0.8f, 1f);
		// postConcat applies cm2 after cm1, so the grey is computed first and then its blue
		// channel is scaled to 80%.
		cm1.postConcat(cm2);
		cm2 = new ColorMatrix();
		cm2.setSaturation(0);
		// Each channel becomes 255 times the grey value plus alpha plus the offset, clamped to
		// 0..255; for an opaque pixel grey 128 gives 255 and grey 127 gives 0, so the result is
		// nearly black and white.
		ColorMatrix cm3 = new ColorMatrix(new float[]{
				255, 0, 0, 1, -32640, 
				0, 255, 0, 1, -32640,
				0, 0, 255, 1, -32640,
				0, 0, 0, 1, 0
		});
		cm2.postConcat(cm3);
		filters.add(new Filter(cm));
		filters.add(new Filter(cm1));
		filters.add(new Filter(cm2));
		
		// Each colour below is combined with every pixel by the given PorterDuff mode; ADD with 20
		// in one channel raises that channel by 20.
		filters.add(new Filter(Color.rgb(20, 0, 0), PorterDuff.Mode.ADD));
		filters.add(new Filter(Color.rgb(0, 20, 0), PorterDuff.Mode.ADD));
		filters.add(new Filter(Color.rgb(0, 0, 20), PorterDuff.Mode.ADD));
		
		filters.add(new Filter(Color.rgb(255, 150, 150), PorterDuff.Mode.DARKEN));
		filters.add(new Filter(Color.rgb(150, 255, 150), PorterDuff.Mode.DARKEN));
		filters.add(new Filter(Color.rgb(150, 150, 255), PorterDuff.Mode.DARKEN));
		
		filters.add(new Filter(Color.rgb(100, 20, 100), PorterDuff.Mode.MULTIPLY));
		filters.add(new Filter(Color.rgb(100, 100, 20), PorterDuff.Mode.MULTIPLY));
		filters.add(new Filter(Color.rgb(20, 100, 100), PorterDuff.Mode.MULTIPLY));
		
		filters.add(new Filter(Color.rgb(80, 40, 40), PorterDuff.Mode.OVERLAY));
		filters.add(new Filter(Color.rgb(40, 80, 40), PorterDuff.Mode.OVERLAY));
		filters.add(new Filter(Color.rgb(40, 40, 80), PorterDuff.Mode.OVERLAY));
		
		filters.add(new Filter(Color.rgb(20, 0, 20), PorterDuff.Mode.ADD));
		filters.add(new Filter(Color.rgb(20, 20, 0), PorterDuff.Mode.ADD));
		filters.add(new Filter(Color.rgb(0, 20, 20), PorterDuff.Mode.ADD));
		
		// The index r*3+c fills the grid row by row, e.g. row 1, column 2 uses filter 5.
		for(int r = 0; r<5; r++)
			for(int c = 0; c<3; c++)
				drawImage(filters.get(r*3+c), c, r);
	    
	    // Не подписчику предлагаем оформить подписку
	    if (!VariableStorage.bSubscribed) {
            // The public constructor sets bDestroy, so either dialog button also backs out of this
            // screen.
            AlertDialog dialog = new SubscribeAlert(this);
			dialog.show();
        }
	}
	
	private void drawImage(Filter filter, int x, int y) {
		ImageView iv = new ImageView(this);
		Bitmap big = bmPhotoOriginal;
		// Centre-crop to a square on the shorter side: a 3000x4000 portrait keeps 3000 rows
		// starting at (4000-3000)/2 = 500.
		if(big.getWidth() < big.getHeight())
			big = Bitmap.createBitmap(big, 0, (big.getHeight()-big.getWidth())/2, big.getWidth(), big.getWidth());
		else
			big = Bitmap.createBitmap(big, (big.getWidth()-big.getHeight())/2, 0, big.getHeight(), big.getHeight());
		// The scaled bitmap is copied as mutable ARGB_8888 because the Canvas below must draw into
		// a mutable bitmap.
		big = Bitmap.createScaledBitmap(
				big,
	    		iSize,
	    		iSize,
	    		false)
	    	.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canva = new Canvas(big); 
		Paint paint = new Paint();
		// iType 1 means a colour with a PorterDuff mode; any other value is read as a colour
		// matrix.
		if(filter.iType == 1)
			paint.setColorFilter(new PorterDuffColorFilter(filter.iColor, filter.mode));
		else
			paint.setColorFilter(new ColorMatrixColorFilter(filter.colorMatrix));
		// The bitmap is drawn onto itself through the paint, so the colour filter rewrites its
		// pixels in place.
		canva.drawBitmap(big, 0, 0, paint);
		iv.setImageBitmap(big);
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		lp.height = iSize;
		lp.width = iSize;
		lp.leftMargin = 1;
		lp.rightMargin = 1;
		lp.topMargin = 1;
		lp.bottomMargin = 1;
		lp.columnSpec = GridLayout.spec(x);
		lp.rowSpec = GridLayout.spec(y);
		iv.setLayoutParams(lp);
		iv.setOnClickListener(this);
		iv.setTag(filter);
		glFilters.addView(iv);
	}

	@Override
	public void onClick(View v) {
		Filter filter = (Filter)v.getTag();
		// Filtering a mutable copy keeps bmPhotoOriginal unfiltered, so it can be filtered again
		// later.
		Bitmap big = bmPhotoOriginal.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canva = new Canvas(big); 
		Paint paint = new Paint();
		if(filter.iType == 1)
			paint.setColorFilter(new PorterDuffColorFilter(filter.iColor, filter.mode));
		else
			paint.setColorFilter(new ColorMatrixColorFilter(filter.colorMatrix));
		canva.drawBitmap(big, 0, 0, paint);
		switch(iPage){
		case 12:
			// The page gets an immutable copy in bmPhoto, shows it in ivPhoto and is flagged
			// changed through bChanged before this screen closes.
			Page_12.bmPhoto = big.copy(Bitmap.Config.ARGB_8888, false);
			Page_12.ivPhoto.setImageBitmap(Page_12.bmPhoto);
			Page_12.bChanged = true;
			finish();
			break;
		case 19:
			Page_19.bmPhoto = big.copy(Bitmap.Config.ARGB_8888, false);
			Page_19.ivPhoto.setImageBitmap(Page_19.bmPhoto);
			Page_19.bChanged = true;
			finish();
			break;
		case 24:
			Page_24.bmPhoto = big.copy(Bitmap.Config.ARGB_8888, false);
			Page_24.ivPhoto.setImageBitmap(Page_24.bmPhoto);
			Page_24.bChanged = true;
			finish();
			break;
		case 26:
			Page_26.bmPhoto = big.copy(Bitmap.Config.ARGB_8888, false);
			Page_26.ivPhoto.setImageBitmap(Page_26.bmPhoto);
			Page_26.bChanged = true;
			finish();
			break;
		case 27:
			Page_27.bmPhoto = big.copy(Bitmap.Config.ARGB_8888, false);
			Page_27.ivPhoto.setImageBitmap(Page_27.bmPhoto);
			Page_27.bChanged = true;
			finish();
			break;
		}
	}
	
	/**
	 * The constructor used sets iType, which decides whether iColor with mode or colorMatrix is
	 * read.
	 */
	private class Filter {
		int iColor;
		PorterDuff.Mode mode;
		ColorMatrix colorMatrix;
		int iType;
		Filter(int color, PorterDuff.Mode mode) {
			iColor = color;
			this.mode = mode;
			iType = 1;
		}
		Filter(ColorMatrix matrix) {
			colorMatrix = matrix;
			iType = 2;
		}
	}
}
