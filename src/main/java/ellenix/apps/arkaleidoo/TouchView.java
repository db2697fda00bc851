/*
 * A kaleidoscope drawing surface. Each touch gesture is mirrored and rotated around the bitmap
 * centre into up to 40 paths, drawn on an off-screen bitmap that onDraw copies to the view.
 * ACTION_DOWN builds a fresh brush and stroke set, moves extend the paths and draw the first ring
 * live, and ACTION_UP files every path into per-copy stroke lists and clears the matching redo
 * stacks. Undo, redo, replay and the color-shifting magic frame all rebuild the bitmap from those
 * lists, and setMode decides which of them may start while another runs. Replay and animation
 * advance through delayed handler messages, and a static stop flag lets any accepted mode change
 * cut a magic frame short.
 */
package ellenix.apps.arkaleidoo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class  TouchView extends SurfaceView {

	Bitmap sourceBitmap;
	private Bitmap canvasBitmap;
	private Bitmap backBitmap;
	private int canvasHeight;
	private int canvasWidth;
	private int frameOffset = 0;

	private Canvas canvas; // canvas for drawing on
	private Paint bitmapPaint;
	private Paint paint;

	/**
	 * One list per copy index. Each finished gesture appends segmentsPerRing entries, ring 0
	 * first, so entry segmentsPerRing*g + r of any list is ring r of gesture g.
	 */
	private ArrayList strokeLists;
	/**
	 * Same per-copy layout, holding the entries that undo removed. It is static, so all instances
	 * share it, and every init replaces it.
	 */
	private static ArrayList redoStacks;

	private float lastX;
	private float lastY;
	private float centerX;
	private float centerY;

	/**
	 * Slots are indexed symmetry*2*ring + copy, where copy runs over 2*symmetry points (even is
	 * direct, odd is reflected) and ring over segmentsPerRing = 20/symmetry. Since
	 * symmetry*(20/symmetry) is at most 20, the index stays below 40, the size of this array,
	 * prevX, prevY and the lists.
	 */
	private Stroke[] strokes;
	/**
	 * Reused by advanceReplay to hold the visible piece of a replayed path; it is created on first
	 * use.
	 */
	private Stroke scratchStroke;
	/**
	 * Last mirrored point per stroke slot, which extendStroke uses as control point and for the
	 * midpoint.
	 */
	private float[] prevX;
	private float[] prevY;
	
	private float angleBase = 0;
	private float angleJitter = 0;
	private float centerXRatio = 0.5f;
	private float centerYRatio = 0.5f;

	private int symmetry = 6;
	private float sweepAngle = 0;
	/**
	 * Set to 0 or 1 by setSymmetry. It chooses between reflection and a shifted rotated copy in
	 * computePoints, and it overrides the ring choice in replayFrame.
	 */
	private int mirrored = 0;
	private int rotationDir = 1;
	private int patternMode = 1;

	/**
	 * Index 0 to 8 into the switch in resetBrush, advanced by nextEffect.
	 */
	private int effectMode = 2;
	private int mode = 0; // 0: drawing, 1: undo, 2: redo, 3: replay, 4: magic

	/**
	 * Shared by all instances. Every accepted setMode sets it, replayFrame clears it on entry and
	 * checks it inside its loops.
	 */
	private static boolean stopMagic = false;
	private int backgroundColor = 0xff9869ef;
	public static int defaultColor = Color.parseColor("#fe0000");
	private int colorIndex = 2;
	private boolean eraserMode = false;
	public static int brushWidth = 6;

	private int segmentIndex;

	private int segmentsPerRing = 2;

	public static int playbackStep = 0;
	private int ready;

	private DisplayMetrics metrics;
	private Bitmap backgroundBitmap;
	Bitmap cachedBitmap;
	Bitmap decodedBitmap;
	
	
	Handler handler;
	boolean animating = true;
	/**
	 * Path length already replayed, in hundredths of a pixel.
	 */
	private int progress = 0;
	
	/**
	 * The context must be an Activity, because its window manager supplies the display metrics
	 * that init uses for the bitmap size. The background comes from AppState.imagePath when that
	 * is non-empty, otherwise from a bundled drawable.
	 */
	public TouchView(Context context, int canvasWidth, int canvasHeight) {
		super(context);
		handler = new DrawHandler(this);
		metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			canvasBitmap.recycle();
			backgroundBitmap = null;
			canvasBitmap = null;
		}
		Resources res = this.getResources();
		if (!AppState.imagePath.equals("")) {
			backgroundBitmap = loadBitmap(AppState.imagePath);
			init(0, 0);
		}
		else{
			backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.abc_cab_background_top_mtrl_alpha);
			init(0, 0);
		}
	}

	/**
	 * Same setup as the first constructor, for inflation from layout XML.
	 */
	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new DrawHandler(this);
		metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			canvasBitmap.recycle();
			backgroundBitmap = null;
			canvasBitmap = null;
		}
		Resources res = this.getResources();
		if (!AppState.imagePath.equals("")) {
			backgroundBitmap = loadBitmap(AppState.imagePath);
			init(0, 0);
		}
		else{
			backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.abc_cab_background_top_mtrl_alpha);
			init(0, 0);
		}
		
	}

	/**
	 * Same setup, but with a RedrawHandler in place of a DrawHandler.
	 */
	public TouchView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		handler = new RedrawHandler(this);
		metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			canvasBitmap.recycle();
			backgroundBitmap = null;
			canvasBitmap = null;
		}
		Resources res = this.getResources();
		if (!AppState.imagePath.equals("")) {
			backgroundBitmap = loadBitmap(AppState.imagePath);
			init(0, 0);
		}
		else{
			backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.abc_cab_background_top_mtrl_alpha);
			init(0, 0);
		}
	}
	/**
	 * Formats the time with the pattern from the image_file_name_format string resource, using
	 * SimpleDateFormat in the default locale. saveImage adds the extension.
	 */
	private String formatFileName(long time){
		String imageFileNameFormat = this.getResources().getString(R.string.image_file_name_format);

		SimpleDateFormat sdf = new SimpleDateFormat(imageFileNameFormat);
		Date d = new Date(time);
		return sdf.format(d);
	}


	/**
	 * Draws onto the off-screen bitmap canvas, not the view. Null strokes or paths are skipped, so
	 * callers need not check.
	 */
	private void drawStroke(Stroke st){
		if(st == null || st.path == null)
			return;
	
		canvas.drawPath(st.path, st.paint);
	}

	/**
	 * colorIndex is reduced modulo 10 and then incremented, so the switch sees 1 to 10, and 10 has
	 * no case and returns BLACK. Example: from the initial 2 the next call gives case 3
	 * (0xfffeb432); from 9 it gives 10, black; from 10 it wraps to 0 and gives 1, LTGRAY.
	 */
	private int nextBackgroundColor() {
		int color = Color.BLACK;
		colorIndex = colorIndex % 10;
	
		switch (++colorIndex) {
			case 1:
				color = Color.LTGRAY;
				break;
			case 2:
				color = 0xff9869ef;
				break;
			case 3:
				color = 0xfffeb432;
				break;
			case 4:
				color = Color.CYAN;
				break;
			case 5:
				color = 0xff6226fa;
				break;
			case 6:
				color = 0xff6ef06a;
				break;
			case 7:
				color = 0xffe76c85;
				break;
			case 8:
				color = 0xfffc5108;
				break;
			case 9:
				color = Color.MAGENTA;
				break;
		}
		return color;
	}

	private int getRandomColor() {
		 int numColors = 23;
		// Math.random() is below 1, so idx falls in 0 to 22.
		int idx = (int) (numColors * Math.random());
		Log.i("hh", "" + idx);
		int color = Color.BLACK;
		switch (idx) {
		case 0:
			color = Color.WHITE;
			break;
		case 1:
			color = Color.RED;
			break;
		case 2:
			color = Color.BLUE;
			break;
		case 3:
			color = Color.CYAN;
			break;
		case 4:
			color = Color.DKGRAY;
			break;
		case 5:
			color = Color.GRAY;
			break;
		case 6:
			color = Color.GREEN;
			break;
		case 7:
			color = Color.LTGRAY;
			break;
		case 8:
			color = Color.MAGENTA;
			break;
		case 9:
			color = Color.YELLOW;
			break;
		case 10:
			color = Color.parseColor("#f57f17");
			break;
		case 11:
			color = Color.parseColor("#2196f3");
			break;
		case 12:
			color = Color.parseColor("#ffff00");
			break;
		case 13:
			color = Color.parseColor("#004d40");
			break;
		case 14:
			color = Color.parseColor("#ff3d00");
			break;
		case 15:
			color = Color.parseColor("#263238");
			break;
		case 16:
			color = Color.parseColor("#e91e63");
			break;
		case 17:
			color = Color.parseColor("#ffeb3b");
			break;
		case 18:
			color = Color.parseColor("#80d8ff");
			break;
		case 19:
			color = Color.parseColor("#ab47bc");
			break;
		case 20:
			color = Color.parseColor("#5d4037");
			break;
		case 21:
			color = Color.parseColor("#ea80fc");
			break;
		case 22:
			color = Color.parseColor("#ff1744");
			break;
		case 23:
			color = Color.parseColor("#fafafa");
			break;
		}

		// never draw with the background color
		if (color != backgroundColor)
			return color;
		else
			return Color.RED;
	}


	/**
	 * Sizes the drawing bitmap to the display width and the display height less 90 pixels, and
	 * fills it with the background color. It creates 40 stroke slots plus 40 stroke lists and redo
	 * stacks, enough for any symmetry from 1 to 10. Mode, eraser and symmetry are reset to 6 with
	 * no mirroring, so all earlier strokes and redo history are dropped.
	 */
	private void init(int xsize, int ysize) {
		Log.v("kaleido", "init---");
		
		canvasWidth = metrics.widthPixels;
		canvasHeight = metrics.heightPixels;
		canvasHeight -=50;
		canvasHeight -=40;
		
		brushWidth = MainActivity.brushSize;
		if (canvasBitmap != null) {
			canvasBitmap.recycle();
		}
		canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
	
		strokes = new Stroke[40];
		for(int i = 0; i < 40; ++i)
			strokes[i] = new Stroke(this);
	
		prevX = new float[40];
		prevY = new float[40];
	
		// With the 0.5 ratios this is the middle of the bitmap, the point every copy is mirrored
		// around.
		centerX = canvasWidth * centerXRatio;
		centerY = canvasHeight * centerYRatio;
		
		canvas = new Canvas(canvasBitmap);
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		canvas.drawColor(this.backgroundColor);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.BEVEL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(this.brushWidth);
		paint.setColor(this.defaultColor);

		strokeLists = new ArrayList();
		redoStacks = new ArrayList();
		for (int i = 0 ; i < 40; i ++) {
			strokeLists.add(new ArrayList());
			redoStacks.add(new ArrayList());
		}
		// setSymmetry also re-randomizes rotationDir and patternMode.
		setMode(0);
		setEraserMode(false);
		setSymmetry(6, 0);
		effectMode = 2;
		
		animating = true;
		playbackStep = 0;
		ready = 1;
		segmentIndex = 0;
	}

	/**
	 * Builds a new Paint for each gesture, so strokes already stored keep the Paint they were
	 * drawn with, and all copies of one gesture share this single object. The color is random and
	 * the width comes from MainActivity.brushSize. effectMode selects one of nine looks, and in
	 * eraser mode no effect is applied.
	 */
	private void resetBrush() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		this.brushWidth=MainActivity.brushSize;
		paint.setStrokeWidth(this.brushWidth);
		int color = getRandomColor();
	
	
		// In eraser mode the stroke is drawn in the background color at triple width.
		if (eraserMode) {
			// A zero shadow radius removes the shadow layer.
			paint.setShadowLayer(0.0f, 0.0f, 0.0f, color);
			paint.setColor(backgroundColor);
			paint.setStrokeWidth(brushWidth * 3);
		} else {
			paint.setColor(color);
		}
	
		if (!eraserMode) {
			paint.setShadowLayer(0.0f, 0.0f, 0.0f, color);

			switch (this.effectMode) {
				case 0:
					// white glow
					paint.setMaskFilter(null);
					// The stroke itself turns white, and the random color shows only in the
					// shadow.
					paint.setColor(Color.WHITE);
					paint.setShadowLayer(6.0f, 0.0f, 2.0f, color);
					break;
				case 1:
					// dash path effect
					paint.setPathEffect(new DashPathEffect(new float[]{1, 10, 1, 10}, 10));
					break;
				case 2:
					// with emboss
					paint.setMaskFilter(new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f));
					break;
				case 3:
					// with blur
					paint.setMaskFilter(new BlurMaskFilter(brushWidth, BlurMaskFilter.Blur.SOLID));
					break;
				case 4:
					// with blur
					paint.setMaskFilter(new BlurMaskFilter(brushWidth, BlurMaskFilter.Blur.OUTER));
					break;
				case 5:
					// with blur
					paint.setMaskFilter(new BlurMaskFilter(brushWidth, BlurMaskFilter.Blur.INNER));
					break;
				case 6:
					// with blur
					paint.setMaskFilter(new BlurMaskFilter(brushWidth, BlurMaskFilter.Blur.NORMAL));
					break;
				case 7:
					// dark shadow
					paint.setMaskFilter(null);
					paint.setShadowLayer(6.0f, 0.0f, 2.0f, 0xAA000000);
					break;
				case 8:
					// black shade
					paint.setMaskFilter(null);
					paint.setColor(Color.BLACK);
					paint.setShadowLayer(6.0f, 0.0f, 2.0f, color);
					break;
			}
		}
	}

	private void redraw() {
		invalidate();
	}

	/**
	 * For each rotated ring, this mirrors the new point and appends to that ring's paths a
	 * quadratic segment ending midway between the previous and new points, then a line to the new
	 * point, so every path ends at the latest point. Ring offsets are fractions of one sector:
	 * with symmetry 6, segmentsPerRing is 3 and the rings sit 0, 20 and 40 degrees apart. The
	 * whole path of each ring-0 copy is drawn onto the bitmap on every call, while the other rings
	 * are only recorded.
	 */
	private void extendStroke(float x, float y) {
	
		float [] points = new float[symmetry * 4];
	
		lastX = x;
		lastY = y;

		// Integer division: symmetry 1 to 10 gives from 20 rings down to 2.
		segmentsPerRing = 20/symmetry;

		for (int segOffset = 0; segOffset < segmentsPerRing; segOffset ++) {
			double coffset = (Math.PI * 2) / (1.0f * segmentsPerRing * symmetry) * segOffset; 
			computePoints(x, y, symmetry, coffset, points);
			for (int i = 0; i < symmetry * 2; i ++) {
				float x1 = points[i * 2 + 0];
				float y1 = points[i * 2 + 1];
		
				strokes[symmetry * 2 * segOffset + i].path.quadTo(prevX[symmetry * 2 * segOffset + i], prevY[symmetry * 2 * segOffset + i], (prevX[symmetry * 2 * segOffset + i] + x1) / 2, (prevY[symmetry * 2 * segOffset + i] + y1) / 2);
			
				prevX[symmetry * 2 * segOffset + i] = x1;
				prevY[symmetry * 2 * segOffset + i] = y1;
			
				strokes[symmetry * 2 * segOffset + i].path.lineTo(prevX[symmetry * 2 * segOffset + i], prevY[symmetry * 2 * segOffset + i]);


			
				// only the first ring is drawn live
				if (segOffset == 0) {
					canvas.drawPath(strokes[symmetry * 2 * segOffset + i].path, strokes[symmetry * 2 * segOffset + i].paint);
				}
			
			}
		}
	}

	/**
	 * Queues a what=1 message with the stroke index in arg1 and the progress in arg2, delivered to
	 * the handler after 10 ms. The progress parameter shadows the field.
	 */
	private void scheduleReplay(int strokeIndex, int progress) 
	{
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = strokeIndex;
		msg.arg2 = progress;
		handler.sendMessageDelayed(msg, 10);
	}

	private void moveStroke(float x, float y) {
			extendStroke(x, y);
	}

	/**
	 * Starts a new path at every mirrored point of every ring and seeds prevX and prevY, which
	 * extendStroke needs for its first segment; this method draws nothing itself. rotationDir and
	 * patternMode are re-randomized once per gesture.
	 */
	private void beginStroke(float x, float y) {
		MainActivity.hideSubMenu();
		lastX = x;
		lastY = y;
		float [] points = new float[symmetry * 4];
	
		randomizeParams();
	
		segmentsPerRing = 20 / symmetry;
		for (int segIndex = 0; segIndex < segmentsPerRing; segIndex ++) {
			double coffset = (Math.PI * 2) / (1.0f * segmentsPerRing * symmetry) * segIndex; 
			computePoints(x, y, symmetry, coffset, points);
			for (int i = 0; i < symmetry * 2; i ++) {
				float x1 = points[i * 2 + 0];
				float y1 = points[i * 2 + 1];
				strokes[symmetry * 2 * segIndex + i].path.moveTo(x1, y1);
				prevX[symmetry * 2 * segIndex + i] = x1;
				prevY[symmetry * 2 * segIndex + i] = y1;
			}
		}
	}

	/**
	 * Appends the current ring strokes to the list for their copy index, ring 0 first, so each
	 * list grows by segmentsPerRing entries per gesture, and a new gesture empties the redo stacks
	 * of those copies. The final extendStroke one pixel off the last point draws the ring-0 copies
	 * once more, so a tap with no movement still leaves a mark.
	 */
	private void endStroke() 
	{
		segmentsPerRing = 20/symmetry;
		
		for(int j = 0; j < segmentsPerRing; ++j) {
			for(int i = 0; i < symmetry * 2; ++i) {
				((ArrayList)strokeLists.get(i)).add(strokes[symmetry * 2 * j + i]);
				if (redoStacks.get(i) != null && ((ArrayList)redoStacks.get(i)).size() > 0) {
					for(int k = ((ArrayList)redoStacks.get(i)).size() - 1; k >= 0; k--) {
						((ArrayList)redoStacks.get(i)).remove(k);
					}
				}
			}
		}

		extendStroke(lastX + 1, lastY + 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
	
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				resetBrush();

				// New Stroke objects are needed because the previous ones now live in the stroke
				// lists, and reusing them would alter stored history.
				strokes = new Stroke[40];
				
				for(int i = 0; i < 40; ++i) 
					strokes[i] = new Stroke(this);
			
				segmentsPerRing = 20/symmetry;
			
				// Only the slots used by the current symmetry get a fresh path and the shared
				// paint.
				for(int j = 0; j < segmentsPerRing; ++j) {
					for(int i = 0; i < symmetry * 2; ++i) {
					
						strokes[symmetry * 2 * j + i].path = new Path();
						strokes[symmetry * 2 * j + i].paint = paint;
					}
				}
			
				beginStroke(x, y);
				redraw();
				break;
			case MotionEvent.ACTION_MOVE:
				moveStroke(x, y);
				redraw();
				break;
			case MotionEvent.ACTION_UP:
				endStroke();
				redraw();
				break;
		}
		// Returning true for every action keeps the following move and up events coming to this
		// view.
		return true;
	}

	/**
	 * Draws the piece of the ring-0 copies of one gesture that lies between the previous and the
	 * new progress, both in hundredths of a pixel, then schedules the next step. Example: a 42.3
	 * pixel path has length 4230 and is drawn in steps to 1500, 3000 and 4230. At 4230 the test
	 * against length minus 1 fails, and replay jumps to strokeID + segmentsPerRing, the next
	 * gesture's ring 0. A strokeID past the list ends replay with mode 0.
	 */
	public void advanceReplay(int strokeID, int progress) {
		if(((ArrayList)strokeLists.get(0)).size() < strokeID + 1 || strokeID < 0) {
			setMode(0);
			return;    
		}
		int numStrokes = 2 * symmetry;
		if (symmetry <= 2)
			numStrokes = symmetry;
		
		float length = 0;
		for (int strokeIndex = 0; strokeIndex < numStrokes; ++strokeIndex) 
		{
			Stroke st = (Stroke) ((ArrayList)strokeLists.get(strokeIndex)).get(strokeID);
			
			if (scratchStroke == null) {
				scratchStroke = new Stroke(this);				
				scratchStroke.path = new Path();
				scratchStroke.paint = new Paint();
									
			}
			scratchStroke.paint.set(st.paint);
			scratchStroke.path.reset();
			PathMeasure pathMeasure = new PathMeasure(st.path, false);
			// length keeps the value of the last copy in the loop, and that value drives the
			// stepping below.
			length = pathMeasure.getLength() * 100;
			// draw the piece between the previous and the current progress
			if (progress <= length) {
				// When a new gesture starts with progress 0, the range from the old progress down
				// to 0 is empty and nothing is drawn; that call only resets this.progress.
				pathMeasure.getSegment(this.progress * 0.01f, progress * 0.01f, scratchStroke.path, true);
			}

	        drawStroke(scratchStroke);
		}
		this.progress = progress;
		
		redraw();
		
		segmentsPerRing = 20/symmetry;
		if (progress <= length - 1) {
			int nextProgress = progress + 1500;
			
			if (nextProgress > length) 
				nextProgress = (int)length;
	        scheduleReplay(strokeID, nextProgress);
	        return;
		} 
		else if(strokeID < ((ArrayList)strokeLists.get(0)).size() - 1) 
		{
			scheduleReplay(strokeID + segmentsPerRing, 0);
			return;
			
		} else {
			setMode(0);
		}
	}
	
	/**
	 * Writes the bitmap as a quality 100 JPEG named from the current time into
	 * MainActivity.saveDirectory, asks the media scanner to index it and records its path in
	 * MainActivity.lastSavedPath. mkdir creates only the last directory level. If any step throws,
	 * the exception is caught and lastSavedPath keeps its old value.
	 */
	public void saveImage() {
		String fileName = formatFileName(System.currentTimeMillis())+".jpg";
		
		File extStore = new File(MainActivity.saveDirectory);
		if (!extStore.exists())
			extStore.mkdir();
		
		try (FileOutputStream out = new FileOutputStream(MainActivity.saveDirectory + "/" + fileName)) {
			canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			Uri uri = Uri.parse("file://" + extStore + '/' + fileName);
			getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			MainActivity.lastSavedPath = uri.getPath();
		} catch (Exception e) {
		}
	
	}
	
	public void startAnimation(boolean replay) 
	{
		// The order of the && checks matters: setMode(4), which raises the stop flag, runs only
		// when magic mode is on and the view is not already in mode 4. On success, replay is
		// stored in animating and a what=2 message is posted after 10 ms.
		if(mode != 4  && MainActivity.isMagicMode() && setMode(4)) 
		{
			animating = replay;
			Message msg = new Message();
			msg.what = 2;
		
			handler.sendMessageDelayed(msg, 10);
		}
	}

	public void startReplay() 
	{
		// setMode accepts mode 3 from any mode. The bitmap is blanked next because advanceReplay
		// only adds pieces on top of it.
		if(!setMode(3)) return;
		if (canvasBitmap != null) {
			canvasBitmap.recycle();
		}
		canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(canvasBitmap);
		canvas.drawColor(backgroundColor);
		redraw();
		scheduleReplay(0, 0);
	}
	
	/**
	 * Runs only from mode 0 or 4. It pops up to segmentsPerRing strokes from each copy's redo
	 * stack back onto that copy's list. Undo pushed a gesture's rings last ring first, so popping
	 * restores ring 0 first and keeps the list order. The bitmap is then rebuilt from ring 0 of
	 * every gesture, matching what live drawing showed.
	 */
	public void redo() 
	{
		if(!setMode(2)) return;
		if(((ArrayList)redoStacks.get(0)).size() < 1) 
		{
				setMode(0);
				return;
		}
		if (canvasBitmap != null) {
			canvasBitmap.recycle();
		}
		canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(canvasBitmap);
		canvas.drawColor(backgroundColor);
		
		segmentsPerRing = 20/symmetry;
		for (int i = 0; i < symmetry * 2; i ++) {
			for (int j = 0; j < segmentsPerRing; j ++) {
				if (redoStacks.get(i) != null && ((ArrayList)redoStacks.get(i)).size() > 0) {
					((ArrayList)strokeLists.get(i)).add(((ArrayList)redoStacks.get(i)).get(((ArrayList)redoStacks.get(i)).size() - 1));
					((ArrayList)redoStacks.get(i)).remove(((ArrayList)redoStacks.get(i)).size() - 1);
				}
			}
		}

		int numStrokes = ((ArrayList)strokeLists.get(0)).size();
		for(int j = 0; j < numStrokes/segmentsPerRing; ++j) 
		{
			// This single pass picks only ring 0 of gesture j.
			for (int i = 0; i < 1; ++i) 
			{
				for(int k = 0; k < symmetry * 2; ++k) 
				{
					Stroke st = (Stroke) ((ArrayList)strokeLists.get(k)).get(segmentsPerRing * j + i);
					if (st != null) 
					{
						if(st.path == null) continue;
					
						canvas.drawPath(st.path, st.paint);
					}
				}
			}
		}
	
		redraw();
		setMode(0);
	}

	/**
	 * Moves the last segmentsPerRing entries, one gesture, from each copy list onto its redo
	 * stack, then redraws ring 0 of every remaining gesture on a fresh bitmap. It is accepted only
	 * from mode 0 or 4, and an empty list simply skips the move. setMode(0) at the end readies the
	 * view for the next command.
	 */
	public void undo() 
	{
		if(!setMode(1)) return;
		
		resetCanvas(0, 0);
		
		segmentsPerRing = 20/symmetry;

		for (int i = 0; i < symmetry * 2; i ++) {
			for (int j = 0; j < segmentsPerRing; j ++) {
				int len = ((ArrayList)strokeLists.get(i)).size();
				if (strokeLists.get(i) != null && len > 0) {
					((ArrayList)redoStacks.get(i)).add(((ArrayList)strokeLists.get(i)).get(len - 1));
					((ArrayList)strokeLists.get(i)).remove(len - 1);
				}
			}
		}

		int numStrokes = ((ArrayList)strokeLists.get(0)).size();
		for(int j = 0; j < numStrokes/segmentsPerRing; ++j) {
			for (int i = 0; i < 1; ++i) 
			{
				for(int k = 0; k < symmetry * 2; ++k) 
				{
					Stroke st = (Stroke) ((ArrayList)strokeLists.get(k)).get(segmentsPerRing * j + i);
					if (st != null) 
					{
						if(st.path == null) continue;
						
						canvas.drawPath(st.path, st.paint);
					}
				}
			}
		}
		redraw();
		setMode(0);
	}
	
	/**
	 * Renders one frame of the magic animation. It shifts each gesture's color to the next
	 * gesture, then draws every copy of every gesture with a ring chosen from offset, so
	 * successive offsets rotate the rings. An accepted setMode call elsewhere raises the stop flag
	 * and makes the loops return early, leaving the bitmap partly drawn and the mode as that
	 * caller set it.
	 */
	public void replayFrame(int offset) 
	{
		setStopMagic(false);
		if (canvasBitmap != null) {
			canvasBitmap.recycle();
		}
		canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(canvasBitmap);
		canvas.drawColor(backgroundColor);
		segmentsPerRing = 20/symmetry;
		
		int numStrokes = ((ArrayList)strokeLists.get(0)).size();
		
		// recolor each stroke group with the color of the previous group
		int randomColor = getRandomColor();
		int carriedColor = randomColor;
		// Example: gestures colored A, B and C with random color R become R, A and B. If B is an
		// eraser gesture, the result is R, B and A.
		for(int j = 0; j < numStrokes/segmentsPerRing; ++j) {
			int color;
			// Reading only copy 0's ring 0 works because all strokes of a gesture share one Paint.
			Stroke head = (Stroke) ((ArrayList)strokeLists.get(0)).get(segmentsPerRing*j);
			color = head.paint.getColor();
			// Groups painted in the background color (eraser mode) keep their color and pass the
			// carried color on unchanged. setColor changes the stored Paint objects, so later undo
			// and redo redraw with the shifted colors.
			if (color != backgroundColor) 
			{
				for (int i = 0; i < segmentsPerRing; ++i) 
				{
					for(int k = 0; k < symmetry * 2; ++k) 
					{
						Stroke st = (Stroke) ((ArrayList)strokeLists.get(k)).get(segmentsPerRing*j + i);
						if(getStopMagic()){ return;  }
						st.paint.setColor(randomColor);
					}
				}
				randomColor = color;
			} else {
				randomColor = carriedColor;
			}
			carriedColor = randomColor;
		}
		
		
		
		int row = offset % segmentsPerRing;
		
		// Each step is -1, 0 or 1, chosen once per frame. row cycles through 0 to
		// segmentsPerRing-1 as offset grows.
		int directStep = (int) (Math.random() * 100) % 3 - 1;
		int reflectedStep = (int) (Math.random() * 100) % 3 - 1;
		for (int j = 0; j < numStrokes/segmentsPerRing; ++j) 
		{
			for (int i = 0; i < symmetry; ++i) 
			{
				for(int reflected = 0; reflected < 2; reflected++) {
					int col;
					
					switch (patternMode) {
					case 0:
						// Adding segmentsPerRing keeps the operand non-negative while row*directStep ≥
						// -(segmentsPerRing-1). Example: 3 rings, offset 4, directStep -1 gives row 1 and
						// col (−1+3)%3 = 2.
						col = reflected == 0 ? (row * directStep + segmentsPerRing) % segmentsPerRing
								: (row * reflectedStep + segmentsPerRing) % segmentsPerRing;
						break;
					case 1:
						// Example: 3 rings, offset 5 and rotationDir -1 give row 2 and col
						// (-2+3)%3 = 1.
						col = (row * rotationDir + segmentsPerRing) % segmentsPerRing;
						break;
					case 2:
						// row + j can exceed segmentsPerRing, so the product is reduced first.
						col = reflected == 0 ? ((row + j) * directStep % segmentsPerRing + segmentsPerRing) % segmentsPerRing
								: ((row + j) * reflectedStep % segmentsPerRing + segmentsPerRing) % segmentsPerRing;
						break;
					default:
						col = reflected == 0 ? (row * directStep * j + segmentsPerRing) % segmentsPerRing
								: (row * reflectedStep + segmentsPerRing) % segmentsPerRing;
						break;

					}
					
					// Mirroring replaces the chosen pattern with the plain rotation ring.
					if (mirrored == 1)
						col = (row * rotationDir + segmentsPerRing) % segmentsPerRing;
					
					// Copy index i*2+reflected matches computePoints, which puts sector i's direct
					// point in an even slot and its partner in the following odd slot.
					Stroke st = (Stroke) ((ArrayList)strokeLists.get(i*  2 + reflected)).get(col + segmentsPerRing * j);
					if(st != null && st.path != null) 
					{
						canvas.drawPath(st.path, st.paint);
					}
					if(getStopMagic()){ return;   }
					
				}
			}
		}
		
		redraw();
		setMode(0);
	}

	/**
	 * Cycles through the nine cases of resetBrush. The change takes effect at the next touch down,
	 * when resetBrush builds the paint.
	 */
	public void nextEffect()
	{
		effectMode = (effectMode + 1) % 9;
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		// Copies the off-screen bitmap to the view at the origin; drawing methods paint into
		// canvasBitmap beforehand.
		canvas.drawBitmap(canvasBitmap, 0,0, bitmapPaint);
	}

	/**
	 * Decodes the image in two passes. The first reads only its size; the second decodes with
	 * inSampleSize set to width / 550, at least 1, so a 2200 pixel wide photo is decoded at 550
	 * pixels. The result is stretched to the full display size on each axis, which does not keep
	 * the aspect ratio, and the intermediate bitmap is recycled. Returns null when the file cannot
	 * be decoded.
	 */
	public Bitmap loadBitmap(String path) 
	{
		if(sourceBitmap != null) 
		{
			sourceBitmap.recycle();
			sourceBitmap = null;
			
			if (backgroundBitmap != null) 
			{
				backgroundBitmap = null;
			}

			if (decodedBitmap != null) 
			{
				decodedBitmap = null;
			}
			
			if (cachedBitmap != null) 
			{
				cachedBitmap = null;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodedBitmap = BitmapFactory.decodeFile(path, options);
        int sampleSize = options.outWidth / 550;
        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        options.inJustDecodeBounds = false;
        sourceBitmap = BitmapFactory.decodeFile(path, options);
    	
        Bitmap bitmapReturn = null;
        if(sourceBitmap == null) return null;
        int sWidth = sourceBitmap.getWidth();
        int sHeight = sourceBitmap.getHeight();
        int xValue= metrics.widthPixels;
        int yValue = metrics.heightPixels;

        float scaleWidth = ((float) xValue) / sWidth;
        float scaleHeight = ((float) yValue) / sHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        bitmapReturn = Bitmap.createBitmap(sourceBitmap,0,0, sWidth, sHeight, matrix, true);
        if(!sourceBitmap.isRecycled() && sourceBitmap!=null)
        {
            sourceBitmap.recycle();
            sourceBitmap=null;
            System.gc();
        }
        return bitmapReturn;
	}

	/**
	 * Recycles and clears the drawing and back bitmaps. The canvas field still refers to the
	 * recycled bitmap until a method calls setBitmap again.
	 */
	public void releaseBitmaps()
	{
		if (canvasBitmap != null) {
			canvasBitmap.recycle();
			canvasBitmap = null;
		}
		if (backBitmap != null) {
			backBitmap.recycle();
			backBitmap = null;
		}
	}
	
	// Mirrors the touch point into symmetry * 2 points around the center.
	protected void computePoints(float cx, float cy, int seg, double offset, float[] output)
	{
		// Writes x,y pairs into output. For each sector idx, slot idx*4 holds the point rotated by
		// idx sectors and slot idx*4+2 holds its reflection, or with mirroring a second rotated
		// point shifted further by baseAngle1 + baseAngle2. The seg argument only picks the case,
		// while the loop bound uses the symmetry field.
		float [] points = output;
		double dx = cx - centerX;
		double dy = cy - centerY;
		double dist = Math.sqrt(dx * dx + dy * dy);
		
		// The touch point's polar angle around the center; the offset argument then rotates a
		// whole ring.
		double angle = Math.atan2(dy, dx) - angleBase - angleJitter;
		
		double baseAngle = 2 * Math.PI / (1.0f * symmetry);
		double baseAngle1 = (Math.PI / (1.0f * symmetry));
		double baseAngle2 = (Math.PI / (1.0f * symmetry));
		if((symmetry / 2) * 2 == symmetry) 
			baseAngle1 = 0;

		double x, y;

		switch(seg) 
		{
		case 1:
			points[0] = cx;
			points[1] = cy;
		case 2: 
		{
			// With symmetry 1 or 2 and no mirroring, only the touch point and its reflection
			// across the horizontal line through the center are written before the break. With
			// mirroring, the point is reflected across the vertical line, and control falls
			// through to the loop, which overwrites these slots.
			if (mirrored == 0) 
			{
				points[0] = cx;
				points[1] = cy;
				points[2] = (float) (centerX + dx);
				points[3] = (float) (centerY - dy);
				break;
			} 
			else 
			{
				points[0] = cx;
				points[1] = cy;
				points[2] = (float) (centerX - dx);
				points[3] = (float) (centerY + dy);
			}
		}
		
		case 3: {}
		case 4: {}
		case 5: {}
		case 6: {}
		case 7: {}
		case 8: {}
		case 9: {}
		// The empty cases fall through, so symmetry 3 to 10 share this loop. output must hold
		// symmetry*4 floats.
		case 10: 
		{
			for(int idx = 0; idx < symmetry; idx++) 
			{
				x = centerX + Math.cos((idx * baseAngle + angle + offset)) * dist;
				y = centerY + Math.sin((idx * baseAngle + angle + offset)) * dist;

				points[idx * 4 + 0] = (float) x;
				points[idx * 4 + 1] = (float) y;
				if(mirrored == 0) 
				{
					points[idx * 4 + 2] = (float) (centerX + Math.cos((idx * baseAngle + baseAngle1 - angle + offset)) * dist);
					points[idx * 4 + 3] = (float) (centerY + Math.sin((idx * baseAngle + baseAngle1 - angle + offset)) * dist);
				} 
				else 
				{
					points[idx * 4 + 2] = (float) (centerX + Math.cos((idx * baseAngle + baseAngle1 + angle + offset + baseAngle2)) * dist);
					points[idx * 4 + 3] = (float) (centerY + Math.sin((idx * baseAngle + baseAngle1 + angle + offset + baseAngle2)) * dist);
				}
		
			}
		}
		}

	}

	/**
	 * An odd flipCount turns mirroring on. A count outside 1 to 10 keeps the old symmetry. That
	 * range keeps segmentsPerRing = 20/symmetry at 2 or more, so divisions by it stay valid and
	 * stroke slots stay within 40. The call also re-randomizes the replay pattern.
	 */
	public void setSymmetry(int count, int flipCount) 
	{
		mirrored = flipCount % 2;
		if(1 <= count && count <= 10) 
		{
			symmetry = count;
		}
		redraw();
		randomizeParams();
	}

	/**
	 * Only stores the new color and invalidates. Pixels already on the bitmap keep the old
	 * background until the canvas is next filled, for example by undo, redo, clearStrokes or
	 * replay.
	 */
	public void changeBackgroundColor() 
	{
		backgroundColor = nextBackgroundColor();
		redraw();
	}

	/**
	 * Empties the stroke lists and redo stacks of the copies used by the current symmetry, resets
	 * mode and eraser, and blanks the bitmap.
	 */
	public void clearStrokes() 
	{
		for (int i = 0; i < symmetry * 2; i ++) 
		{
			if (strokeLists.get(i) != null) 
			{
				if (((ArrayList)strokeLists.get(i)).size() > 0) {
					for(int j = ((ArrayList)strokeLists.get(i)).size() - 1; j >= 0; j--) 
					{
						((ArrayList)strokeLists.get(i)).remove(j);
					}
				}
			}
			if (redoStacks.get(i) != null) 
			{
				if(((ArrayList)redoStacks.get(i)).size() > 0) 
				{
					for(int j = ((ArrayList)redoStacks.get(i)).size() - 1; j >= 0; j--) 
					{
						((ArrayList)redoStacks.get(i)).remove(j);
					}
				}
			}
		}
		
		setMode(0);
		setEraserMode(false);
		
		resetCanvas(0, 0);

		redraw();
	}

	/**
	 * resetBrush reads eraser mode at the next touch down, and it stays on until
	 * setEraserMode(false) runs, as clearStrokes and init do.
	 */
	public void enableEraser() 
	{
		setEraserMode(true);
	}

	/**
	 * Reuses the existing Canvas through setBitmap, so the canvas field used by the drawing
	 * methods follows the new bitmap. init must have run first to create that Canvas.
	 */
	public void resetCanvas(int xsize, int ysize) {
		canvasWidth = metrics.widthPixels;
		canvasHeight = metrics.heightPixels - 80;
		
		if (canvasBitmap != null) {
			canvasBitmap.recycle();
		}
		canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(canvasBitmap);
		canvas.drawColor(backgroundColor);
	}

	public Paint getPaint() 
	{
		return paint;
	}

	/**
	 * Returns the previous value.
	 */
	public boolean setEraserMode(boolean newMode)
	{
		boolean oldMode = eraserMode;
		eraserMode = newMode;
		return oldMode;
	}
	
	/**
	 * A change is accepted when the view is idle (0) or in magic (4), or when the target is idle
	 * or replay (3). Undo and redo are therefore refused while another undo, redo or replay runs;
	 * for example, in mode 3 setMode(1) returns false. Every accepted change raises stopMagic,
	 * which ends a running replayFrame at its next check.
	 */
	public boolean setMode(int newMode)
	{
		if((mode == 0 || mode == 4 || newMode == 0 || newMode == 3)) 
		{
			setStopMagic(true);
			mode = newMode;
		}
		else
			return false;
		return true;
	}
	
	/**
	 * The next touch down replaces this paint in resetBrush.
	 */
	public void setPaint(Paint newPaint) 
	{
		paint = newPaint;
	}

	public void randomizeParams() 
	{
		// Each value comes from a fresh random integer from 0 to 99. rotationDir is 1 only above
		// 50, which is 49 of the 100 values, and patternMode is that integer modulo 3, so 0, 1 or
		// 2.
		rotationDir = (int) (Math.random() * 100) > 50 ? 1 :  -1;
		patternMode = (int) (Math.random() * 100) % 3;
	}

	
	public boolean getStopMagic()
	{
		return stopMagic;
	}

	public void setStopMagic(boolean newStopMagic)
	{
		stopMagic = newStopMagic;
	}

}
