/*
 * A whiteboard screen where touch strokes are recorded as shapes, repainted continuously, and
 * saved or shared as PNG files. The activity holds the current tool settings, which four dialogs
 * change through onClick. The nested fragment turns touch events into DrawingInstance records and
 * keeps them in a draw list and an undo list. The nested SurfaceView repaints a white background,
 * an optional loaded image and every record on its own thread between resume and pause. After each
 * finished stroke, undo, redo or clear, setShareIntent writes whiteboard.png on a worker thread,
 * and finish writes whiteboard_saved.png and returns its path. Both lists are locked while they
 * are iterated or changed, because the render thread reads them while the UI thread edits them.
 */
package com.eltatia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

@SuppressWarnings("deprecation")
public class MINWhiteboardActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Extra keys of the incoming and returned intents; onCreate and finish spell the same strings
     * out literally, so a renamed key must be changed in all three places.
     */
    public static final String WHITEBOARD_URL = "WhiteboardURL";
    public static final String WHITEBOARD_NEW = "WhiteboardNew";
    /**
     * Held by every writer of the share file whiteboard.png, so the writes of quick strokes
     * never overlap.
     */
    static final Object whiteboardFileLock = new Object();
    /**
     * Tool settings that the fragment copies into a new Paint on each ACTION_DOWN, so a change
     * only affects strokes started afterwards. The width ranges from 5 to 25, because the width
     * slider's 0..20 progress is offset by 5.
     */
    float paintStrokeWidth = 5.0f;
    int paintColor = Color.BLACK;
    Paint.Style paintStyle = Paint.Style.STROKE;
    int paintDrawingInstancePrimitive = WhiteboardFragment.DrawingInstance.TYPE_PEN;
    /**
     * Alpha taken straight from the alpha slider: 0 is fully transparent and 255 is opaque.
     */
    int paintAlpha = 255;
    private String itemName;


    /**
     * False only when a nonempty image path arrived in the intent; it is handed back to the caller
     * as WhiteboardNew.
     */
    private boolean bNewWhiteboard;
    private String[] toolItems;
    private AlertDialog toolPickerDialog;
    private String[] colorItems;
    private AlertDialog colorPickerDialog;
    private AlertDialog widthPickerDialog;
    private AlertDialog alphaPickerDialog;
    /**
     * Decoded from the incoming path and drawn unscaled at the top-left corner beneath all
     * strokes; it stays null for a new board or a file that cannot be decoded.
     */
    private Bitmap  originalImage;


    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whiteboard);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a second canvas.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.whiteboardCanvas, new WhiteboardFragment())
                    .commit();
        }

        bNewWhiteboard = true;
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("WhiteboardURL");
            if (url != null && !url.isEmpty()) {
                // Load the existing whiteboard image from the given file.
                bNewWhiteboard = false;
                // Set only when editing an existing image; the share listener sends it as an
                // analytics parameter, using an empty string when it is null.
                itemName = intent.getStringExtra("itemName");
                originalImage = BitmapFactory.decodeFile(url);
                Log.d(TAG, "Editing existing whiteboard" + url);
            }
        }


        // The entries of the tool array resource must keep the order of cases 0 to 5. The filled
        // shapes use FILL_AND_STROKE, so the stroke width also widens their edge. An index above 5
        // leaves the settings unchanged.
        toolItems = getResources().getStringArray(R.array.whiteboard_tool_items);
        AlertDialog.Builder toolBuilder = new AlertDialog.Builder(MINWhiteboardActivity.this );
        toolBuilder.setTitle(R.string.whiteboard_choose_tool);
        toolBuilder.setItems(toolItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {;
                Log.d("Tool Choice", toolItems[which]);
                switch (which) {
                    case 0: paintDrawingInstancePrimitive = WhiteboardFragment.DrawingInstance.TYPE_PEN; paintStyle = Paint.Style.STROKE; break;
                    case 1: paintDrawingInstancePrimitive = WhiteboardFragment.DrawingInstance.TYPE_LINE; paintStyle = Paint.Style.STROKE; break;
                    case 2: paintDrawingInstancePrimitive = WhiteboardFragment.DrawingInstance.TYPE_RECTANGLE_STROKE; paintStyle = Paint.Style.STROKE; break;
                    case 3: paintDrawingInstancePrimitive = WhiteboardFragment.DrawingInstance.TYPE_RECTANGLE_FILL; paintStyle = Paint.Style.FILL_AND_STROKE; break;
                    case 4: paintDrawingInstancePrimitive = WhiteboardFragment.DrawingInstance.TYPE_ELLIPSE_STROKE; paintStyle = Paint.Style.STROKE; break;
                    case 5: paintDrawingInstancePrimitive = WhiteboardFragment.DrawingInstance.TYPE_ELLIPSE_FILL; paintStyle = Paint.Style.FILL_AND_STROKE; break;
                }
            }
        });
        // Not cancelable, so the list closes only when an item is chosen.
        toolBuilder.setCancelable(false);
        toolPickerDialog = toolBuilder.create();

        // Color picker dialog.
        colorItems = getResources().getStringArray(R.array.whiteboard_color_items);
        AlertDialog.Builder colorBuilder = new AlertDialog.Builder(MINWhiteboardActivity.this);
        colorBuilder.setTitle(R.string.whiteboard_choose_color);
        colorBuilder.setItems(colorItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {;
                Log.d("Color Choice", colorItems[which]);
                switch (which) {
                    case 0: paintColor = Color.BLACK; break;
                    case 1: paintColor = Color.RED; break;
                    case 2: paintColor = Color.GREEN; break;
                    case 3: paintColor = Color.BLUE; break;
                }
            }
        });
        colorBuilder.setCancelable(false);
        colorPickerDialog = colorBuilder.create();

        // The width slider maps progress 0..20 to widths 5..25, for example progress 7 gives 12.0.
        // It starts at progress 0, matching the default width of 5.
        AlertDialog.Builder widthBuilder = new AlertDialog.Builder(MINWhiteboardActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.whiteboard_slider_dialog,null);
        widthBuilder.setView(dialogView);
        TextView widthTextView = (TextView)dialogView.findViewById(R.id.slider_description_text);
        widthTextView.setText(R.string.whiteboard_width_description);
        SeekBar widthSeekBar = (SeekBar)dialogView.findViewById(R.id.slider_seek_bar);
        widthSeekBar.setMax(20);
        widthSeekBar.setProgress((int)paintStrokeWidth - 5);
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                paintStrokeWidth = (float)(progress + 5);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // This dialog is not cancelable, so releasing the slider thumb is what closes it.
                widthPickerDialog.dismiss();
            }
        });
        widthBuilder.setCancelable(false);
        widthPickerDialog = widthBuilder.create();

        // The same slider layout is inflated a second time so the alpha dialog has its own views;
        // here progress equals alpha directly.
        AlertDialog.Builder alphaBuilder = new AlertDialog.Builder(MINWhiteboardActivity.this);
        LayoutInflater  alphaInflater = getLayoutInflater();
        View alphaDialogView = alphaInflater.inflate(R.layout.whiteboard_slider_dialog,null);
        alphaBuilder.setView(alphaDialogView);
        TextView alphaTextView = (TextView)alphaDialogView.findViewById(R.id.slider_description_text);
        alphaTextView.setText(R.string.whiteboard_alpha_description);
        SeekBar alphaSeekBar = (SeekBar)alphaDialogView.findViewById(R.id.slider_seek_bar);
        alphaSeekBar.setMax(255);
        alphaSeekBar.setProgress(paintAlpha);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                paintAlpha = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                alphaPickerDialog.dismiss();
            }
        });
        alphaBuilder.setCancelable(false);
        alphaPickerDialog = alphaBuilder.create();

        // Set up the toolbar for the top of the window..
        setupToolbar();

    }


    private void setupToolbar() {


        // Set up the toolbar
         toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setIcon(null);
            // The top bar color comes from the current style template of the shared app
            // configuration.
            actionBar.setBackgroundDrawable(new ColorDrawable(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor));
        }
    }

    /**
     * Up navigation lands here, and calling finish first stores the saved path as the result
     * before the parent intent is returned.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        finish();
        return super.getSupportParentActivityIntent();
    }

    /**
     * Both Done and Up go through finish, so the drawing is rendered and written on the UI thread
     * before the activity closes.
     */
    @Override
    public void finish() {
        WhiteboardFragment frag = (WhiteboardFragment)getSupportFragmentManager().findFragmentById(R.id.whiteboardCanvas);
        // A null path means the write failed, which sets the result to cancelled below.
        String URLWithImage = frag.SaveToFile();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("WhiteboardURL", URLWithImage);
        returnIntent.putExtra("WhiteboardNew",bNewWhiteboard);
        // A drawing that could not be saved is returned as cancelled, so the caller keeps its file.
        setResult(URLWithImage != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, returnIntent);
        super.finish();
    }

    /**
     * Null until the menu has been created; setShareIntent does nothing before then.
     */
    ShareActionProvider mShareActionProvider;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.whiteboard_menu, menu);
        MenuItem item = menu.findItem(R.id.share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(item);
        // Preparing the intent here lets the share button work before the first stroke, sending
        // the blank board or the loaded image.
        setShareIntent();
        return true;
    }

    /**
     * The board is rendered to a bitmap on the calling thread, which needs the laid-out view and
     * the locked lists. A new worker thread then encodes the PNG, and the finished intent is
     * posted back through the Handler. Each call starts its own thread. The lock keeps two writes
     * from interleaving, but it does not fix their order.
     */
    private void setShareIntent() {
        if (mShareActionProvider != null) {
            WhiteboardFragment frag = (WhiteboardFragment)getSupportFragmentManager().findFragmentById(R.id.whiteboardCanvas);
            final Bitmap bitmap = frag.SaveToBitmap();
            // The Handler binds to the looper of the calling thread, which is the UI thread for
            // the touch and menu handlers that call this method.
            final Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    // A fixed file that each call overwrites in turn. SaveToFile writes its own file, so
                    // a share write still under way never touches the saved drawing.
                    File f = new File(Environment.getExternalStorageDirectory(),"whiteboard.png");
                    String fullFileName = f.toString();
                    try {
                        synchronized (whiteboardFileLock) {
                            final OutputStream out = new BufferedOutputStream(new FileOutputStream(fullFileName));
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "This is our whiteboard");
                        // A file Uri that points at the PNG just written to external storage.
                        Uri uri = Uri.fromFile(new File(fullFileName));
                        // This second setType replaces the first, so the intent is sent as
                        // message/rfc822.
                        shareIntent.setType("message/rfc822");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        // Hand the share intent to the provider on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mShareActionProvider.setShareIntent(shareIntent);
                            }
                        });
                    } catch (final IOException e)  {
                        Log.w("Streaming Error", e);
                    }
                }
            };

            Thread t = new Thread(r);
            t.start();

            // Send Flurries on what we are going to send
            mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    WeakHashMap<String,String> flurryParams = new WeakHashMap<>();
                    flurryParams.put("Shared Item Names", itemName == null ? "" : itemName);
                    MINFlurryAgent.logEvent("Share Items", flurryParams);
                    return false;
                }
            });
        }
    }

    /**
     * Undo, redo and clear go to the fragment, and Done goes through finish so that the drawing is
     * saved. Any other item, such as Up, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WhiteboardFragment frag = (WhiteboardFragment)getSupportFragmentManager().findFragmentById(R.id.whiteboardCanvas);
        boolean ok;
        switch (item.getItemId()) {
            case R.id.undo:
                frag.Undo();
                ok = true;
                break;
            case R.id.redo:
                frag.Redo();
                ok = true;

                break;
            case R.id.clear:
                frag.Clear();
                ok = true;
                break;
            case R.id.done:
                finish();
                ok = true;
                break;
            default:
                ok =  super.onOptionsItemSelected(item);
        }
        return ok;
    }


    /**
     * Opens the dialog that onCreate built for the tapped button; clicks on other view ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolButton:
                toolPickerDialog.show();
                break;
            case R.id.colorButton:
                colorPickerDialog.show();
                break;
            case R.id.widthButton:
                widthPickerDialog.show();
                break;
            case R.id.alphaButton:
                alphaPickerDialog.show();
                break;
        }
    }

    /**
     * Fragment that owns the drawing history and the drawing surface, turning touches into records
     * and moving them between the draw and undo lists.
     */
    public static class WhiteboardFragment extends Fragment implements View.OnTouchListener {
        private final String TAG = this.getClass().getSimpleName();
        WhiteboardView whiteboardView;
        MINWhiteboardActivity whiteboardActivity;
        private DrawingInstance currentDrawingInstance;
        /**
         * Strokes in draw order, oldest first, so later ones paint on top. The undo list is a
         * stack whose last element is the most recently undone stroke. Both lists are raw and are
         * cast at use.
         */
        private List drawingInstanceList;
        private List undoDrawingInstanceList;

        /**
         * getActivity is still null during construction, so the real reference arrives in
         * onAttach.
         */
        public WhiteboardFragment() {
            whiteboardActivity = (MINWhiteboardActivity)getActivity();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach((activity));
            whiteboardActivity = (MINWhiteboardActivity)activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The lists are created together with the view, so every method that locks them needs
            // onCreateView to have run first.
            whiteboardView = new WhiteboardView(getActivity());
            if (whiteboardView == null) {
                Log.d(TAG, "ERROR: whiteboardView == NULL - constructor error");
            }
            else {
                whiteboardView.setOnTouchListener(this);
                drawingInstanceList = Collections.synchronizedList(new ArrayList());
                undoDrawingInstanceList = Collections.synchronizedList(new ArrayList());
            }

            return whiteboardView;
        }

        /**
         * Stops the render thread and waits for it to end while the fragment is paused.
         */
        @Override
        public void onPause() {
            super.onPause();
            whiteboardView.pause();
        }

        @Override
        public void onResume() {
            super.onResume();
            whiteboardView.resume();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ok;
            if (whiteboardActivity == null) {
                ok = false;
            }
            else {

                // Tools other than the pen sleep 50 ms on the UI thread for every touch event
                // before handling it.
                if (whiteboardActivity.paintDrawingInstancePrimitive != DrawingInstance.TYPE_PEN)
                try {Thread.sleep(50);}
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The action is compared without a mask, so secondary-pointer events match no case
                // and are ignored.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The new record copies every setting into its own Paint. Start and end
                        // both begin at the touch point, so a tap with no movement gives a
                        // zero-size shape.
                        currentDrawingInstance = new DrawingInstance();
                        currentDrawingInstance.primitiveType = whiteboardActivity.paintDrawingInstancePrimitive;
                        currentDrawingInstance.paint = new Paint();
                        currentDrawingInstance.paint.setStyle(whiteboardActivity.paintStyle);
                        currentDrawingInstance.paint.setColor(whiteboardActivity.paintColor);
                        currentDrawingInstance.paint.setStrokeWidth(whiteboardActivity.paintStrokeWidth);
                        currentDrawingInstance.paint.setAlpha(whiteboardActivity.paintAlpha);
                        currentDrawingInstance.xStart = event.getX();
                        currentDrawingInstance.yStart = event.getY();
                        currentDrawingInstance.xEnd = event.getX();
                        currentDrawingInstance.yEnd = event.getY();
                        if (whiteboardActivity.paintDrawingInstancePrimitive == DrawingInstance.TYPE_PEN) {
                            currentDrawingInstance.path = new Path();
                            currentDrawingInstance.path.moveTo(event.getX(), event.getY());
                        }
                        break;
                    // Until this point the in-progress record lives only in
                    // currentDrawingInstance. After it is added, onDraw skips it in the loop
                    // because it is still current and draws it once at the end, so it is never
                    // drawn twice.
                    case MotionEvent.ACTION_UP:
                        currentDrawingInstance.xEnd = event.getX();
                        currentDrawingInstance.yEnd = event.getY();
                        if (whiteboardActivity.paintDrawingInstancePrimitive == DrawingInstance.TYPE_PEN)
                            currentDrawingInstance.path.lineTo(event.getX(), event.getY());
                        synchronized (drawingInstanceList) { drawingInstanceList.add(currentDrawingInstance); }
                        // Each finished stroke refreshes the share file.
                        whiteboardActivity.setShareIntent();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        currentDrawingInstance.xEnd = event.getX();
                        currentDrawingInstance.yEnd = event.getY();
                        if (whiteboardActivity.paintDrawingInstancePrimitive == DrawingInstance.TYPE_PEN)
                            currentDrawingInstance.path.lineTo(event.getX(), event.getY());
                        break;
                }
                ok = true;
            }
            return ok;
        }

        public boolean CanUndo() { synchronized (drawingInstanceList) {return drawingInstanceList.size() > 0; }
        }
        public boolean  CanRedo() { synchronized (undoDrawingInstanceList)  {return undoDrawingInstanceList.size() > 0; }
        }

        /**
         * Moves the most recently undone stroke back onto the end of the draw list. For example,
         * draw [A,B] and undo [] become [A] and [B] after Undo, and [A,B] and [] again after Redo.
         */
        public void Redo() {
            if (CanRedo()) {
                DrawingInstance finalLineElement;
                int lastElement;
                synchronized (undoDrawingInstanceList) {
                    lastElement = undoDrawingInstanceList.size() - 1;
                    finalLineElement = (DrawingInstance) undoDrawingInstanceList.get(lastElement);
                    undoDrawingInstanceList.remove(lastElement);
                    synchronized (drawingInstanceList) {
                        drawingInstanceList.add(finalLineElement);
                    }
                }
                // The request here repaints the view; the render thread also repaints the surface
                // continuously.
                whiteboardView.invalidate();
                whiteboardActivity.setShareIntent();
            }
        }

            public void Undo() {
                if (CanUndo()) {
                    DrawingInstance finalLineElement;
                    int lastElement;
                    synchronized (drawingInstanceList) {
                        // Clearing the current record keeps onDraw from drawing a stroke that has
                        // just been removed.
                        currentDrawingInstance = null;
                        lastElement = drawingInstanceList.size() - 1;
                        finalLineElement = (DrawingInstance) drawingInstanceList.get(lastElement);
                        drawingInstanceList.remove(lastElement);
                        synchronized (undoDrawingInstanceList) {
                            undoDrawingInstanceList.add(finalLineElement);
                        }

                    }
                    whiteboardView.invalidate();
                    whiteboardActivity.setShareIntent();
                }

            }

            /**
             * Both lists are emptied, so neither undo nor redo can bring strokes back. The loaded
             * originalImage stays, because it is drawn separately.
             */
            public void Clear() {
                synchronized (drawingInstanceList) {
                    drawingInstanceList.clear();
                }
                synchronized (undoDrawingInstanceList) {
                    undoDrawingInstanceList.clear();
                }
                currentDrawingInstance = null;
                whiteboardActivity.setShareIntent();
            }

            /**
             * The file has a fixed name and is overwritten on each save. It is written on the
             * calling thread and needs no lock, because share writes go to a different file.
             */
            public String SaveToFile() {
                // Returns null when the file can't be written, so the caller never gets a path whose
                // file is stale or absent.
                File f = new File(Environment.getExternalStorageDirectory(),"whiteboard_saved.png");
                String fullFileName = f.toString();
                final Bitmap bitmap = SaveToBitmap();
                try {
                    final OutputStream out = new BufferedOutputStream(new FileOutputStream(fullFileName));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (final IOException e)  {
                    Log.w("Streaming Error", e);
                    fullFileName = null;
                }

                return fullFileName;
            }

            /**
             * The bitmap has the view's current size, so the view must already be laid out with a
             * nonzero width and height. It returns null when no view exists.
             */
            @SuppressLint("WrongCall")
            public Bitmap SaveToBitmap() {
                Bitmap bitmap = null;
                if (whiteboardView != null) {
                    bitmap = Bitmap.createBitmap(whiteboardView.getWidth(), whiteboardView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // onDraw is called directly, which is why WrongCall is suppressed; it paints
                    // exactly what the screen shows onto the offscreen canvas.
                    whiteboardView.onDraw(canvas);
                }
                else Log.d(TAG,"ERROR: whiteboardView == NULL");
                return bitmap;
            }

            /**
             * One recorded stroke. The coordinates are view pixels: a line uses them as endpoints,
             * and rectangles and ovals use them as opposite corners. Only pen strokes carry a
             * path.
             */
            public class DrawingInstance {
                public static final int TYPE_PEN                = 0;
                public static final int TYPE_LINE               = 1;
                public static final int TYPE_RECTANGLE_STROKE   = 2;
                public static final int TYPE_RECTANGLE_FILL     = 3;
                public static final int TYPE_ELLIPSE_STROKE     = 4;
                public static final int TYPE_ELLIPSE_FILL       = 5;

                public float xStart;
                public float yStart;
                public float xEnd;
                public float yEnd;
                public Path path;
                public int   primitiveType;
                Paint        paint;
            }

            // WhiteboardView
            // This implements the view in which the whiteboard is drawn

            public class WhiteboardView extends SurfaceView implements Runnable {
                /**
                 * The render thread, which exists only between resume and pause.
                 */
                Thread t = null;
                /**
                 * Volatile so that the render loop sees the false written by pause on the UI
                 * thread and stops.
                 */
                volatile boolean okToDraw = false;
                SurfaceHolder holder = getHolder();

                public WhiteboardView(Context context) {
                    super(context);
                }

                @SuppressLint("WrongCall")
                @Override
                public void run() {
                    // Redraws as fast as it can while drawing is enabled, skipping any pass in
                    // which the surface is not valid.
                    while (okToDraw) {
                        if (holder.getSurface().isValid()) {
                            Canvas canvas = holder.lockCanvas();
                            this.onDraw(canvas);
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }

                /**
                 * The opaque white fill wipes the previous frame. The optional image follows, then
                 * the finished strokes in order, and finally the in-progress one on top.
                 */
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    canvas.drawARGB(255, 255, 255, 255);
                    if (whiteboardActivity.originalImage != null) canvas.drawBitmap(whiteboardActivity.originalImage, 0, 0, new Paint());
                    synchronized (drawingInstanceList) {
                        for (DrawingInstance drawingInstance : (List<DrawingInstance>) drawingInstanceList) {
                            if (drawingInstance != null && drawingInstance != currentDrawingInstance) this.drawPrimitive(canvas, drawingInstance);
                        }
                    }
                    // Read once: the UI thread may clear the field (Undo, Clear) while this draws.
                    DrawingInstance current = currentDrawingInstance;
                    if (current != null) this.drawPrimitive(canvas, current);
                }

                /**
                 * Picks the Canvas call from primitiveType. Fill versus outline comes from the
                 * paint style set at ACTION_DOWN, so each stroke/fill pair shares a case. An
                 * unknown type draws nothing.
                 */
                public void drawPrimitive(Canvas canvas, DrawingInstance drawingInstance) {
                    if (drawingInstance.paint != null) {
                        switch (drawingInstance.primitiveType) {
                            case DrawingInstance.TYPE_LINE:
                                canvas.drawLine(drawingInstance.xStart, drawingInstance.yStart, drawingInstance.xEnd, drawingInstance.yEnd, drawingInstance.paint);
                                break;
                            case DrawingInstance.TYPE_RECTANGLE_STROKE:
                            case DrawingInstance.TYPE_RECTANGLE_FILL:
                                canvas.drawRect(drawingInstance.xStart, drawingInstance.yStart, drawingInstance.xEnd, drawingInstance.yEnd, drawingInstance.paint);
                                break;
                            case DrawingInstance.TYPE_ELLIPSE_STROKE:
                            case DrawingInstance.TYPE_ELLIPSE_FILL:
                                RectF rect = new RectF(drawingInstance.xStart, drawingInstance.yStart, drawingInstance.xEnd, drawingInstance.yEnd);
                                canvas.drawOval(rect, drawingInstance.paint);
                                break;
                            case DrawingInstance.TYPE_PEN:
                                if (drawingInstance.path != null)
                                    canvas.drawPath(drawingInstance.path, drawingInstance.paint);
                                else Log.d(TAG, "path == null -> drawPrimitive");
                                break;
                        }
                    }
                    else Log.d(TAG, "paint == null -> drawPrimitive");
                }

                /**
                 * join waits until the loop has finished its last frame. It needs a prior resume,
                 * since t is null before that.
                 */
                public void pause() {
                    okToDraw = false;
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    t = null;
                }

                /**
                 * Starts a fresh thread on each resume, because a finished Thread cannot be
                 * started again.
                 */
                public void resume() {
                    okToDraw = true;
                    t = new Thread(this);
                    t.start();
                }
            }
        }
    }
