/*
 * A scrollable, zoomable table view that draws rows of strings supplied by a GridCallback, sizes
 * rows and columns from measured text, and opens a dialog to edit one cell when the user taps it.
 * All content comes through the callback: recalculateGrid, recalculateRow and recalculateColumn
 * pull cell text and images into mRowsHeights, mColumnsWidth and the merged-row width, then
 * refresh mGridWidth and mGridHeight, which drawing, scrolling and hit testing all read. Touch
 * goes through a GestureDetector to onScroll, onFling, onLongPress and onSingleTapUp, which keep
 * the zero-or-negative offsets mX and mY that onDraw turns into pixel offsets. Row 0 and column 0
 * act as headers: they get a gradient and can't be selected or edited, and a hit test past the
 * grid also resolves to 0.
 */
package com.garrobex.nfcleadcapture.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.R;

import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The view is its own gesture and zoom listener, so the detector and the zoom controller call back
 * into the methods below.
 */
public class Scroll extends View implements GestureDetector.OnGestureListener, ZoomButtonsController.OnZoomListener {

    // -----------------------------------------------------------------
    // ** View
    // -----------------------------------------------------------------
    private static final String TAG = "Scroll";
    
    /**
     * The origin point that the scroll offset methods map through mMatrix; mapping it yields the
     * matrix translation.
     */
    private static float[] SRC = { 0.0f, 0.0f };

    /**
     * Bounds for mScale; onZoom clamps to them and disables the matching zoom button at each end.
     */
    private static final float MIN_ZOOM = 1.0f;
	private static final float MAX_ZOOM = 3.0f;

	/**
	 * Scroll position in grid units; onScroll clamps it between the view size minus the grid size
	 * and 0, so it is zero or negative.
	 */
	private float mX;
	private float mY;

    private Scroller mScroller;
    private GestureDetector mGestureDetector;

	/**
	 * Zoom factor; mX and mY are multiplied by it to get pixel offsets.
	 */
	private float mScale;
	private static final int DEFAULT_GRID_WEIGHT = 1;
	private static final int DEFAULT_TITLE_HEIGHT = 25;
	/**
	 * Static, so every Scroll instance shares these grid extents, and the latest recalculation in
	 * any instance overwrites them.
	 */
	private static int mGridWidth = 0;
	private static int mGridHeight = 0;
	/**
	 * Static like the grid extents; the height taken off the display when the visible grid area is
	 * computed.
	 */
	private static int mTitleHeight = DEFAULT_TITLE_HEIGHT;
	
	/**
	 * White-to-grey fill drawn behind header cells by drawGradient.
	 */
	private GradientDrawable mHeaderGrad;

    private ZoomButtonsController mZoomController;
    private TextView mZoomLabel;
    private NumberFormat mZoomFormat;

    /**
     * Holds only the scroll translation; the scroll offset methods map SRC through it into mDst.
     */
    private Matrix mMatrix;
    private float[] mDst;

	public Scroll(Context context, AttributeSet attributes, int iRowNum, int iColNum, GridCallback GC) {
		super(context, attributes);
		cntx = context;
		mGridCallback = GC;
		
		m_Display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// -- Initialize state --
        mScroller = new Scroller(context);
        // -- Create support in-class classes --
		initPaintComponents();
		// initGrid runs recalculateGrid, which already calls the callback and measures with
		// mTextPaint, so mGridCallback and initPaintComponents must come first.
		initGrid(iRowNum, iColNum);
		// Covers a grid with zero rows, where initGrid skips recalculation and the static extents
		// would otherwise keep another instance's values.
		mGridWidth = getGridWidth();
		mGridHeight = getGridHeight();
		mGestureDetector = new GestureDetector(context, this);
        mScale = 1.0f;
        // -- Create zoom controller --
		mZoomController = new ZoomButtonsController(this);
        mZoomController.setAutoDismissed(true);
        mZoomController.setOnZoomListener(this);
        mZoomController.setZoomSpeed(25);
        // -- Set up buttons --
        mZoomController.setZoomInEnabled(mScale < MAX_ZOOM);
        mZoomController.setZoomOutEnabled(mScale > MIN_ZOOM);
        // -- Create text label --
        makeZoomLabel(context, mZoomController);
        mZoomFormat = NumberFormat.getPercentInstance();
        mZoomLabel.setText("Zoom: " + mZoomFormat.format(mScale));

		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);

        // The hidden View method initializeScrollbars is called by reflection with this view's
        // styled attributes so the enabled scroll bars get set up; any failure is only logged and
        // construction continues.
        TypedArray scrollbarsAttrs = context.obtainStyledAttributes(R.styleable.Scroll);
        java.lang.reflect.Method initializeScrollbars = null;
		try {
            initializeScrollbars = View.class.getDeclaredMethod(
            		"initializeScrollbars", new Class[] { TypedArray.class });
		} catch (NoSuchMethodException e1) {
			MainActivity.gLogger.putt("initializeScrollbars: %s\n", e1.getMessage());
			e1.printStackTrace();
		}
		try {
		    if (initializeScrollbars != null) initializeScrollbars.invoke(this, scrollbarsAttrs);
		} catch (IllegalAccessException e) {
			MainActivity.gLogger.putt("2 initializeScrollbars %s\n", e.getMessage());
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			MainActivity.gLogger.putt("3 initializeScrollbars %s\n", e.getMessage());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			MainActivity.gLogger.putt("4 initializeScrollbars %s\n", e.getMessage());
			e.printStackTrace();
		}
		// The TypedArray must be recycled after use, whether or not the reflective call succeeded.
		scrollbarsAttrs.recycle();

		mMatrix = new Matrix();
        mDst = new float[2];
        // The minimum size matches the computed grid extent, including the 4-pixel border
        // allowance.
        setMinimumHeight(mGridHeight);
        setMinimumWidth(mGridWidth);
	}

	public Scroll(Context context, AttributeSet attributes, GridCallback GC) {
		// Without explicit sizes the grid starts as 2 rows by 2 columns.
		this(context, attributes, 2, 2, GC);
	}

	public Scroll(Context context, GridCallback GC) {
		this(context, null, 2, 2, GC);
	}

	public Scroll(Context context, int iRowNum, int iColNum, GridCallback GC) {
		this(context, null, iRowNum, iColNum, GC);
	}

	public void setGridCallback(GridCallback GC) {
		mGridCallback = GC;
	}


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the zoom buttons so they don't outlive the view's window.
        mZoomController.setVisible(false);
    }

    // -----------------------------------------------------------------
    // ** Touch, scroll and fling stuff
    // -----------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch input is handed to the detector, which dispatches to the gesture callbacks
        // below.
        return mGestureDetector.onTouchEvent(event);
    }


    @Override
    protected void onDraw(Canvas canvas) {
    	float lx, ly;
        // While the scroller is still running, take its current position.
        if (mScroller.computeScrollOffset()) {
            // No scrolling along an axis where the grid fits into the view.
            lx = mScroller.getCurrX();
            ly = mScroller.getCurrY();
            if (getWidth() > mGridWidth) lx = 0;
            if (getHeight() > mGridHeight) ly = 0; 
            mX = lx;
            mY = ly;
            // Nothing else advances the scroller, so each frame requests another draw until
            // computeScrollOffset reports the animation is done.
            invalidate();
        }

        // Apply the scroller's position and the current scale factor:
        mMatrix.reset();
        // The matrix only feeds computeHorizontalScrollOffset and computeVerticalScrollOffset;
        // drawing uses mX and mY directly.
        mMatrix.preTranslate(mX * mScale, mY * mScale);

        // Draw the grid at the scrolled offset:
        drawGrid(canvas, -mX * mScale, -mY * mScale);
    }

    // Scroll bar metrics, based on the grid size and the current scale factor.

  
    @Override
    protected int computeHorizontalScrollExtent() {
        // The extent is the visible fraction of the scaled grid times the range: with a range of
        // 800, a width of 800, a grid of 1600 and a scale of 1, the result is 400.
        return Math.round(computeHorizontalScrollRange() * getWidth()
                / (mGridWidth * mScale));
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // mDst[0] becomes mX * mScale, so x is -mX in grid units; with mX = -200, a grid of 1000
        // and a range of 800, the offset is 160.
        mMatrix.mapPoints(mDst, SRC);
        float x = -mDst[0] / mScale;
        return Math.round(computeHorizontalScrollRange() * x / (mGridWidth));
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return Math.round(computeVerticalScrollRange() * getHeight()
                / (mGridHeight * mScale));
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // Vertical counterpart of the horizontal offset, with y = -mY.
        mMatrix.mapPoints(mDst, SRC);
        float y = -mDst[1] / mScale;
        return Math.round(computeVerticalScrollRange() * y / (mGridHeight));
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
    	// Any new touch clears the row selection made by an earlier long press and hides the zoom
    	// buttons; returning true lets the detector go on to report the rest of the gesture.
    	mSelectedRow = -1;
        mZoomController.setVisible(false);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        // Fling bounds run from the view size minus the grid size up to 0, matching the range
        // onScroll clamps to.
        int minX = getWidth() - mGridWidth;
        int minY = getHeight() - mGridHeight; 
        mScroller.fling((int) mX, (int) mY, (int) vx, (int) vy, minX, 0, minY, 0);
        invalidate();
        return true;

    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Screen coordinates become grid coordinates: the callback's top is subtracted from the
        // raw Y, and the positive pixel scroll offsets are added to both axes.
        float flX = -mX * mScale;
        float flY = -mY * mScale;
        int iTop = mGridCallback.getTop();
        mSelectedRow = getRowFromOffsetY(e.getRawY() - iTop + flY);
        mSelectedCol = getColumnFromOffsetX(e.getRawX() + flX);
        // A result of 0 means a header cell or a point past the grid, so those presses don't
        // select anything.
        if (mSelectedRow != 0 && mSelectedCol != 0) {
	        Log.d(TAG, "onLongPress column " + mSelectedCol);
	        Log.d(TAG, "onLongPres row " + mSelectedRow);
	        performLongClick();
	       	invalidate();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // Finger movement is divided by the scale to give grid units: dx = 30 at scale 1.5 moves
        // mX by 20.
        mX -= dx / mScale;
        mY -= dy / mScale;
        
        // With a width of 800 and a grid of 1000, mX stays within [-200, 0].
        mX = Math.max(getWidth() - mGridWidth, Math.min(0, mX));
        mY = Math.max(getHeight() - mGridHeight, Math.min(0, mY));
        
        // When the view is larger than the grid, the lower bound is positive and the clamp would
        // give a positive offset, so the axis is pinned to 0.
        if (getWidth() > mGridWidth) mX = 0;
        if (getHeight() > mGridHeight) mY = 0;
        invalidate();
        return true;
    }


    @Override
    public void onShowPress(MotionEvent e1) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e1) {
    	// A tap opens the cell editor only while editing is allowed; returning false leaves the
    	// tap otherwise unconsumed.
    	if (m_bAllowEditing) startEdit(e1.getRawX(), e1.getRawY());
        return false;
    }

	@Override
	public void onZoom(boolean dir) {
        // Each step changes the scale by 0.1 and is clamped to [1.0, 3.0], so a step past either
        // end lands exactly on the bound.
        mScale += dir ? 0.1 : -0.1;
        mScale = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, mScale));
        mZoomLabel.setText("Zoom: " + mZoomFormat.format(mScale));
        invalidate();
        // The exact comparisons work because the clamp stores the bound itself.
        mZoomController.setZoomInEnabled(mScale != MAX_ZOOM);
        mZoomController.setZoomOutEnabled(mScale != MIN_ZOOM);		
	}

    @Override
    public void onVisibilityChanged(boolean visible) {
    }
    
    /**
     * Moves the controller's zoom controls into a vertical LinearLayout under a percentage label,
     * placing the layout in the container with the controls' original layout parameters.
     */
    private void makeZoomLabel(Context context, ZoomButtonsController controller) {
        ViewGroup container = controller.getContainer();
        View controls = controller.getZoomControls();

        ViewGroup.LayoutParams controlsParams = controls.getLayoutParams();
        // The controls have to leave their current parent before they can be added to the new
        // layout.
        container.removeView(controls);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        mZoomLabel = new TextView(context);
        
        mZoomLabel.setPadding(12, 0, 12, 0);
        mZoomLabel.setTypeface(Typeface.DEFAULT_BOLD);
        mZoomLabel.setTextColor(0xFF000000);
        PaintDrawable pd = new PaintDrawable(0xEEFFFFFF);
        pd.setCornerRadius(6f);
        mZoomLabel.setBackgroundDrawable(pd);

        mZoomLabel.setTextSize(20f);
        mZoomLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        
        ll.addView(mZoomLabel, lp);
        ll.addView(controls);

        container.addView(ll, controlsParams);
    }

	private int getGridWidth()
	{
		// Starts at 4 to allow for the 2-pixel pad on each side.
		int iWidth = 4;
		
		for (int i = 0; i < mColNumber; i++)
		{
			if (!mColumnsHidden[i]) iWidth += mColumnsWidth[i];
		}
		
		// A merged row spans from after column 0; if its text needs more room than the columns
		// give, that width wins: columns of 100 and 120 with a merged width of 300 give 405
		// instead of 224.
		if (m_iMaxMergedRowWidth != 0 && (m_iMaxMergedRowWidth + mColumnsWidth[0]) > iWidth) 
			iWidth = m_iMaxMergedRowWidth + mColumnsWidth[0] + 5;
		return (iWidth);
	}
	
	private int getGridHeight()
	{
		int iHeight = 4;
		
		for (int i = 0; i < mRowNumber; i++)
		{
			if (!isRowHidden(i))
			{
				iHeight += mRowsHeights.get(i);
			}
		}
		
		return (iHeight);
	}

	
	// -- Creates new paint components -----------------------------------
	
	private void initPaintComponents()
	{
		// The grid line colour set here is replaced with opaque black in drawGrid.
		mGridPaint = new TextPaint();
		mGridPaint.setAntiAlias(false);
		mGridPaint.setStrokeWidth(1);
		mGridPaint.setColor(0x77000000);
		mGridPaint.setStyle(Paint.Style.STROKE);
		
		m_BorderPaint = new Paint();
		m_BorderPaint.setAntiAlias(true);
		m_BorderPaint.setColor(0xFF000000);
		m_BorderPaint.setStyle(Paint.Style.STROKE);
		m_BorderPaint.setStrokeWidth(2);

		m_FocusPaint = new Paint();
		m_FocusPaint.setAntiAlias(true);
		m_FocusPaint.setColor(0xFF0000FF);
		m_FocusPaint.setStyle(Paint.Style.STROKE);
		m_FocusPaint.setStrokeWidth(2);

		m_SelectedRowPaint = new Paint();
		m_SelectedRowPaint.setAntiAlias(false);
		m_SelectedRowPaint.setColor(0x9900FF00);
		m_SelectedRowPaint.setStyle(Paint.Style.FILL);
		m_SelectedRowPaint.setStrokeWidth(1);
		
		m_MergedRowPaint = new Paint();
		m_MergedRowPaint.setAntiAlias(false);
		m_MergedRowPaint.setColor(0xFFFFFF00);
		m_MergedRowPaint.setStyle(Paint.Style.FILL);
		m_MergedRowPaint.setStrokeWidth(1);
		
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(0xFF000000);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setTextSize(mTextSize);
	    mTextPaint.getFontMetrics();
	    // The default row height comes from the font metrics of the current text size.
	    m_iRowHeight = getTextSize(mTextPaint);
	    
	    // The header gradient runs top to bottom, from white to grey.
	    int []colors = {0xFFFFFFFF, 0xFF888888, 0xFF888888};
	    mHeaderGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
	}

	private int getTextSize(Paint paintText)
	{
	    Paint.FontMetrics fM = paintText.getFontMetrics();
	    // Sums the magnitude of the top, the bottom and the magnitude of the descent, giving a
	    // line height with extra room below.
	    return ((int) (Math.abs(fM.top) + fM.bottom + Math.abs(fM.descent)));
	}

	private void drawGrid(Canvas canvas, float flX, float flY)
	{
		final int iPad = 2;
		// The visible area is taken from the display size, not the view size.
		int idisplayWidth = m_Display.getWidth();
		int idisplayHeight = m_Display.getHeight();

		// If the grid fits the display on an axis, the scroll offset there is ignored.
		if (mGridWidth < idisplayWidth) flX = 0;
		if (mGridHeight + DEFAULT_TITLE_HEIGHT < idisplayHeight) flY = 0;

		// The white background reaches the right edge of the last column, which getColumnOffset
		// widens for merged rows, and stops at the grid bottom or the visible area, whichever is
		// smaller.
		float flX2 = getColumnOffset(mColumnsWidth.length - 1)  - flX + iPad;
		float flY2 = Math.min(mGridHeight, idisplayHeight - mTitleHeight) - iPad;
		// m_BorderPaint is briefly switched to a white fill and then restored to a black stroke
		// for the outer frame.
		m_BorderPaint.setStyle(Paint.Style.FILL);
		m_BorderPaint.setColor(0xFFFFFFFF);
		canvas.drawRect(iPad, iPad, flX2, flY2, (Paint) m_BorderPaint);
		m_BorderPaint.setStyle(Paint.Style.STROKE);
		m_BorderPaint.setColor(0xFF000000);
		canvas.drawRect(iPad, iPad, idisplayWidth - iPad,
				idisplayHeight - mTitleHeight - iPad, (Paint) m_BorderPaint);
			
		// First visible row and column; both fall back to 0 if the offset is beyond the grid.
		int iStartRow = getRowFromOffsetY(flY);
		int iStartCol = getColumnFromOffsetX(flX);

		mGridPaint.setColor(0xFF000000);

		// Vertical lines are drawn at each visible column's right edge, skipping those past the
		// right of the display.
		for (int x = iStartCol; x < mColumnsWidth.length; x++) {
			if (!mColumnsHidden[x]) {
				int iColOffset = getColumnOffset(x);
				if (iColOffset <= (idisplayWidth + flX) + iPad) {
					flX2 = iColOffset - flX + iPad;
					canvas.drawLine(flX2, iPad, flX2, flY2, mGridPaint);
				}
			}
		}
		if (mGridCallback != null) {
			// Without a callback only the lines and frame are drawn.
			for (int y = iStartRow; y < mRowsHeights.size(); y++) {
				if (isRowHidden(y)) continue;
				int iRowOffset = getRowOffset(y);
				String[] straText = mGridCallback.getRow(y);

				if (straText == null) continue;
				// Rows are in order, so the first row whose bottom is below the visible area ends
				// the loop.
				if (!(iRowOffset <= idisplayHeight + flY + mTitleHeight + iPad)) break;
				int iColOffset = 0;
				for (int x = iStartCol; x < mColumnsWidth.length; x++) {
					if (!mColumnsHidden[x]) {
						iColOffset = getColumnOffset(x) - mColumnsWidth[x];
						// getColumnOffset minus the width gives the cell's left edge; once that
						// passes the display, later columns are off-screen too.
						if (!(iColOffset <= (idisplayWidth + flX) + iPad)) break;
						int iLeftPad = iPad;
						// -- HEADER ROW COLOR --
						if ((y == 0) || (x == 0)) {
							// In the header row, with merged rows present, the last column's
							// gradient stretches from the previous column's right edge across the
							// rest of the grid width.
							if (y == 0 && m_iMaxMergedRowWidth > 0 && (x == mColNumber - 1)) {
								iColOffset = getColumnOffset(x - 1);
								drawGradient(canvas, iColOffset  - flX + iPad + 1,
										iRowOffset - (int) mRowsHeights.get(y) - flY + iPad,
										mGridWidth - iColOffset - iPad - iPad, (int) mRowsHeights.get(y));
							} else { 
								drawGradient(canvas, iColOffset  - flX + iPad + 1,
												iRowOffset - (int) mRowsHeights.get(y) - flY + iPad,
												mColumnsWidth[x] - 1, (int) mRowsHeights.get(y));
							}
						}
						int iColor = mGridCallback.getCellColor(y, x);
						mTextPaint.setColor(iColor);
						int iStyle = mGridCallback.getCellFontStyle(y, x);
						int iTextStyle = Paint.ANTI_ALIAS_FLAG; 
						// Typeface.BOLD is 1, so the masked test works as a bit check; an italic
						// style bit is drawn with the underline flag.
						if ((iStyle & Typeface.BOLD) == 1) iTextStyle |= Paint.FAKE_BOLD_TEXT_FLAG;
						if ((iStyle & Typeface.ITALIC) == Typeface.ITALIC) iTextStyle |= Paint.UNDERLINE_TEXT_FLAG;
						mTextPaint.setFlags(iTextStyle);
	
						// -- Draw image if there --------------------------
						
						Drawable dw = mGridCallback.getCellImage(y, x);
						if (dw != null) {
							// A cell image is drawn at a fixed 32 by 32 in the cell's top-left
							// corner, and the text is shifted right by 35.
							dw.setBounds((int)(iColOffset  - flX + iPad), (int)(iRowOffset - (int) mRowsHeights.get(y) - flY + iPad), 
									(int)(iColOffset  - flX + iPad) + 32,
									(int)(iRowOffset - (int) mRowsHeights.get(y) - flY + iPad) + 32);
							dw.draw(canvas);
							iLeftPad += 35;
						}
						// -- Draw cursor over selected row ----------------
						
						if (y == mSelectedRow) {
							canvas.drawRect(iColOffset + 2 + iPad - flX,
											iRowOffset + 2 + iPad - flY - (int) mRowsHeights.get(y),
											mColumnsWidth[x] + iColOffset + iPad - 1 - flX, iRowOffset + iPad - 1 - flY,
											m_SelectedRowPaint);
						} 

						// -- Draw cursor over focused col,row -------------
						
						if ((x != 0) && (y != 0)) {
							if (y == mFocusedRow && x == mFocusedCol) {
							canvas.drawRect(iColOffset + 2 + iPad - flX,
											iRowOffset + 2 + iPad - flY - (int) mRowsHeights.get(y),
											mColumnsWidth[x] + iColOffset + iPad - 1 - flX, iRowOffset + iPad - 1 - flY,
											m_FocusPaint);
							}
						}

						// -- Draw cell text -------------------------------
						String strData = straText[x];
						if (strData == null)
							strData = "";
						
						StaticLayout staticL;
						
						// From column 1 on, a merged row gets a yellow fill across the grid, and
						// its text is laid out over the grid width minus column 0.
						if (isRowMerged(y) && x != 0) {
							canvas.drawRect(iColOffset + 2 + iPad - flX,
									iRowOffset + 1 + iPad - flY - (int) mRowsHeights.get(y),
									mGridWidth + iColOffset - mColumnsWidth[0] + iPad - 4 - flX, iRowOffset + iPad - flY,
									m_MergedRowPaint);
							staticL = new StaticLayout(strData, mTextPaint,
									mGridWidth - mColumnsWidth[0], Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
						} else {
							staticL = new StaticLayout(strData, mTextPaint,
									mColumnsWidth[x], Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
						}
						canvas.save();
						// Text starts 5 pixels inside the cell plus any image allowance;
						// vertically it is placed from the row top minus the descent and half the
						// (negative) ascent.
						canvas.translate(5 + (iColOffset - flX + iLeftPad), iRowOffset - flY
								- (int) mRowsHeights.get(y) - mTextPaint.descent() - mTextPaint.ascent() / 2);
						staticL.draw(canvas);
						canvas.restore();
						
						// A merged row has drawn its single spanning cell, so its remaining
						// columns are skipped.
						if (isRowMerged(y) && x != 0) break; 
					}
				}
			}
		}
		
		// Horizontal lines come last so they sit on top of header gradients and row fills; each is
		// drawn at a row's bottom edge.
		for (int y = iStartRow; y < mRowsHeights.size(); y++) {
			if (isRowHidden(y)) continue;
			int iRowOffset = getRowOffset(y);			
			if (!(iRowOffset <= idisplayHeight + flY + mTitleHeight + iPad)) break;
			canvas.drawLine(iPad, iRowOffset - flY + iPad, Math.min(mGridWidth, idisplayWidth) - iPad, iRowOffset - flY + iPad,
					mGridPaint);
		}
	}

	/** Redraws the vertical grid lines when any row is merged.
	 * @param canvas - the canvas for drawing 
	 * @param iStartRow - the first visible row
	 * @param iStartCol - the first visible column
	 * @param flX - the horizontal scroll offset
	 * @param flY - the vertical scroll offset
	 */
	private void hideLinesInMergedRows(Canvas canvas, int iStartRow, int iStartCol, float flX, float flY) {
		// With no merged rows there is nothing to redraw.
		if (mRowsMerged.size() == 0) return;
		final int iPad = 2;
		int idisplayWidth = m_Display.getWidth();
		int idisplayHeight = m_Display.getHeight();
		
		for (int x = iStartCol; x < mColumnsWidth.length; x++) {
			if (!mColumnsHidden[x]) {
				int iColOffset = getColumnOffset(x);
				if (iColOffset <= idisplayWidth + flX + iPad) {
					float flX2 = iColOffset - flX + iPad;
					float flY2 = Math.min(mGridHeight, idisplayHeight - mTitleHeight) - iPad;
					canvas.drawLine(flX2, iPad, flX2, flY2, mGridPaint);
				}
			}
		}
	}
	/**
	 * Walks the visible rows, adding their heights, and returns the first row whose bottom passes
	 * flY: heights 40, 50, 50 with flY = 60 give row 1. Beyond the last row it returns 0, the same
	 * as the header.
	 */
	private int getRowFromOffsetY(float flY)
	{
		int iOffset = 0;
		
		for (int i = 0; i < mRowsHeights.size(); i++)
		{
			if (!isRowHidden(i)) {
				iOffset += (int) mRowsHeights.get(i);
				if (flY < iOffset) return i;
			}
		}
		
		return 0;
	}

	/**
	 * Same walk over visible column widths; an offset past every column also returns 0.
	 */
	private int getColumnFromOffsetX(float flX)
	{
		int iOffset = 0;
		
		for (int i = 0; i < mColumnsWidth.length; i++)
		{
			if (!mColumnsHidden[i]) {
				iOffset += mColumnsWidth[i];
				if (flX < iOffset) return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the row's bottom edge, the sum of the visible heights up to and including iRow; the
	 * row top is this minus its own height.
	 */
	private int getRowOffset(int iRow)
	{
		int iY = 0;
		
		for (int i = 0; i <= iRow; i++) if (!isRowHidden(i)) iY += (int) mRowsHeights.get(i);
		
		return iY;
	}
	
	/**
	 * Returns the column's right edge, the sum of the visible widths up to and including iCol.
	 */
	private int getColumnOffset(int iCol)
	{
		int iX = 0;

		for (int i = 0; i <= iCol; i++) if (!mColumnsHidden[i]) iX += mColumnsWidth[i];
		
		// The last column's edge is pushed out to column 0's width plus the widest merged text, so
		// merged rows fit.
		if (iCol == mColumnsWidth.length - 1) {
			if (m_iMaxMergedRowWidth > 0 && iX < (mColumnsWidth[0] + m_iMaxMergedRowWidth)) {
				iX = (int) (mColumnsWidth[0] + m_iMaxMergedRowWidth);
			}
		}
		
		return iX;
	}
	
	/**
	 * Measures each line separately and returns the widest; null or empty text gives 0.
	 */
	public int getTextWidth(String strText)
	{
		int iMaxLen = 0;
		
		if (strText != null && strText.length() > 0)
		{
			String[] straLines = strText.split("\n");
			for (int i = 0 ; i < straLines.length ; i ++)
			{
				int iLen = (int) mTextPaint.measureText(straLines[i]);
				if (iLen > iMaxLen) iMaxLen = iLen;
			}
		}
		
		return iMaxLen;
	}
	
	/**
	 * Each line adds descent minus ascent and one descent is taken off the total, so with 20 per
	 * line and a descent of 4, three lines give 56. Null or empty text gives the default row
	 * height.
	 */
	private int getTextHeight(String strText)
	{
		int iResult = 0;
		
		if (strText != null && strText.length() > 0)
		{
			Rect rt = new Rect();
			
			String[] straLines = strText.split("\n");
			int iHeight = 0;
			for (String strLine: straLines) {
				mTextPaint.getTextBounds(strLine, 0, strLine.length(), rt);
	            iHeight += (int) (mTextPaint.descent() - mTextPaint.ascent());
	        }
			
	        iHeight -= mTextPaint.descent();
	        iResult = (int) iHeight;
		}
		else
		{
			iResult = m_iRowHeight;
		}
		
		return iResult;
	}
	
	/**
	 * The row is as tall as its tallest cell, and an empty row array gives 0.
	 */
	private int getRowHeight(String[] straRow)
	{
		int iHeight = 0;
		for (String strColumn: straRow)
		{
			int iColHeight = getTextHeight(strColumn);
			
			if (iColHeight > iHeight)
			{
				iHeight = iColHeight;
			}
		}
		
		return iHeight;
	}
	
	/**
	 * Changing the size re-measures every row and column through the callback.
	 */
	public void setTextSize(int iTextSize)
	{
		mTextSize = iTextSize;
		mTextPaint.setTextSize(mTextSize);

		recalculateGrid();
	}

	public void scrollToRow(int iRow)
	{
		// The scroll ends at mY = getHeight() - getRowOffset(iRow), capped at 0, which puts the
		// row's bottom at the view's bottom unless the row is already within the first screen.
		// For example, 800 - 1200 = -400. onDraw applies it only on the next draw.
		int iOffsetY = Math.min(0, getHeight() - getRowOffset(iRow)) - (int) mY;
		mScroller.startScroll((int) mX, (int) mY, 0, iOffsetY);
	}
	
	/**
	 * Both offsets go back to the origin without reading iCol.
	 */
	public void scrollToCol(int iCol)
	{
		mX = 0;
		mY = 0;
	}

	/**
	 * Writes the shared static title height, so it affects every instance.
	 */
	public void setTitleHeight(int iHeight)
	{
		mTitleHeight = iHeight;
	}
	
	/**
	 * Resets every size, flag and merged width for a new shape, then re-measures from the
	 * callback.
	 */
	public void initGrid(int iRowNum, int iColNum)
	{
		MainActivity.gLogger.putt("Scroll.initGrid: %dx%d\n", iRowNum, iColNum);
		m_iMaxMergedRowWidth = 0;
		mRowNumber = iRowNum;
		mColNumber = iColNum;
		// Focus starts on the last row, second column.
		mFocusedRow = mRowNumber - 1;
		mFocusedCol = 1;
		mRowsHeights.clear();
		mColumnsWidth = new int[mColNumber];
		mColumnsHidden = new boolean[mColNumber];
		mRowsHidden = new SparseBooleanArray();
		mRowsMerged = new SparseBooleanArray();
		for (int i = 0; i < mRowNumber; i++) mRowsHeights.add(m_iRowHeight);
		for (int i = 0; i < mColNumber; i++) {
			mColumnsWidth[i] = DEFAULT_GRID_WEIGHT * 100;
			mColumnsHidden[i] = false;
		}
		// With zero rows there is no data to measure, so only a log entry is written.
		if (mRowNumber > 0) {
			recalculateGrid();
		} else {
			MainActivity.gLogger.putt("can't recalculate grid with 0 rows\n");
		}
		// A zero-length scroll resets the scroller's position to the origin.
		mScroller.startScroll(0, 0, 0, 0);
	}

	public void addRow() {
		mRowsHeights.add(m_iRowHeight);
		mRowNumber += 1;
		// The previous row is re-measured too, because the callback may have changed it along with
		// the new row.
		recalculateRow(mRowNumber - 2);
		recalculateRow(mRowNumber - 1);
		invalidate();
	}

	/**
	 * Each new row starts at the default height and is then re-measured.
	 */
	public void addRows(int iNum) {
		for (int i = 0; i < iNum; i++) {
			mRowsHeights.add(m_iRowHeight);
			mRowNumber += 1;
			recalculateRow(mRowNumber - 1);
		}
		invalidate();
	}

	/**
	 * Only the heights and the row count are cleared; column widths and row flags are kept.
	 */
	public void removeRows() {
		mRowsHeights.clear();
		mRowNumber = 0;
	}

	/**
	 * Row 0 and indexes past the end don't change the heights or flags.
	 */
	public void removeRow(int iRow) {
		if (iRow < mRowNumber && iRow > 0) {
			mRowsHeights.remove(iRow);
			mRowsHidden = shiftRowFlags(mRowsHidden, iRow);
			mRowsMerged = shiftRowFlags(mRowsMerged, iRow);
		}
		if (mFocusedRow >= iRow) mFocusedRow--;
		mRowNumber--;
		recalculateGrid();
	}

	/**
	 * Keys below iRow stay, iRow itself is dropped, and higher keys move down by one: keys {1, 3,
	 * 5} with iRow = 3 become {1, 4}.
	 */
	private SparseBooleanArray shiftRowFlags(SparseBooleanArray flags, int iRow) {
		SparseBooleanArray shifted = new SparseBooleanArray();
		for (int i = 0; i < flags.size(); i++) {
			int iKey = flags.keyAt(i);
			if (iKey < iRow) shifted.put(iKey, flags.valueAt(i));
			else if (iKey > iRow) shifted.put(iKey - 1, flags.valueAt(i));
		}
		return shifted;
	}

	/**
	 * Widths are reset to 0 and rebuilt from every row, so columns can shrink here, unlike in
	 * recalculateRow.
	 */
	public void recalculateGrid() {
	    for (int x = 0; x < mColumnsWidth.length; x++) {
	        mColumnsWidth[x] = 0;
	    }
	    for (int y = 0; y < mRowsHeights.size(); y++) {
	        String[] strData = mGridCallback.getRow(y);
	        // The first row the callback returns null for ends the measuring, so later rows keep
	        // their old heights.
	        if (strData == null)
	            break;
	        int iTextHeight = getRowHeight(strData);
	        // 16 pixels of vertical padding are added to the tallest cell.
	        mRowsHeights.set(y, iTextHeight + 16);
	        for (int x = 0; x < mColumnsWidth.length; x++) {
	            int iTextWidth = getTextWidth(strData[x]);
	            Drawable dw = mGridCallback.getCellImage(y, x);
	            if (dw != null) iTextWidth += 35;
	            // In a merged row only column 0 sizes its column; other cells feed
	            // m_iMaxMergedRowWidth, which only grows until initGrid resets it.
	            if ((!isRowMerged(y) || x == 0)
	                    && mColumnsWidth[x] < iTextWidth + 5)
	                mColumnsWidth[x] = iTextWidth + 5;
	           	if (isRowMerged(y) && m_iMaxMergedRowWidth < iTextWidth + 5) {
	           		m_iMaxMergedRowWidth = iTextWidth  + 5;
	           	}
	            // A width of exactly 5 means no text and no image so far, so the column gets the
	            // default 100.
	            if (mColumnsWidth[x] == 5)
	                mColumnsWidth[x] = 100;
	        }
	    }
	    mGridWidth = getGridWidth();
	    mGridHeight = getGridHeight();
	}

	

	/**
	 * Re-measures one row; column widths only ever grow here.
	 */
	public void recalculateRow(int iRow) {
		MainActivity.gLogger.putt("recalculateRow (%d) [BEGIN]\n", iRow);
		// Rows past the current count, or rows the callback has no data for, are skipped.
		if (iRow >= mRowNumber) {
			MainActivity.gLogger.putt("recalculateRow [INTERRUPT]\n");
			return;
		}
		
		String[] strData = mGridCallback.getRow(iRow);
		if (strData == null) {
			MainActivity.gLogger.putt("recalculateRow [INTERRUPT]\n");
			return;
		}

		int iTextHeight = getRowHeight(strData);
		mRowsHeights.set(iRow, (int) iTextHeight + 16);

		for (int x = 0; x < mColumnsWidth.length; x++) {
			int iTextWidth = getTextWidth(strData[x]);
			Drawable dw = mGridCallback.getCellImage(iRow, x);
			if (dw != null) iTextWidth += 35;
			if ((!isRowMerged(iRow) || x == 0) && mColumnsWidth[x] < iTextWidth + 5)
				mColumnsWidth[x] = iTextWidth + 5;
			if (isRowMerged(iRow) && m_iMaxMergedRowWidth < iTextWidth + 5) {
				m_iMaxMergedRowWidth = iTextWidth + 5;
			}
			if (mColumnsWidth[x] == 5) mColumnsWidth[x] = 100;
		}
	    mGridWidth = getGridWidth();
	    mGridHeight = getGridHeight();
		MainActivity.gLogger.putt("recalculateRow [END]\n");
	}

	/**
	 * Re-measures one cell; here an image adds 32 rather than the 35 used elsewhere.
	 */
	public void recalculateColumn(int iRow, int iCol) {
		String strText = mGridCallback.getCellText(iRow, iCol);
		Drawable dw = mGridCallback.getCellImage(iRow, iCol);
		int iTextWidth = 0;
		if (strText != null) iTextWidth = getTextWidth(strText);
		if (dw != null) iTextWidth += 32;
		if ((!isRowMerged(iRow) || iCol == 0) && mColumnsWidth[iCol] < iTextWidth + 5)
			mColumnsWidth[iCol] = iTextWidth + 5;
		if (isRowMerged(iRow) && m_iMaxMergedRowWidth < iTextWidth + 5) {
			m_iMaxMergedRowWidth = iTextWidth + 5;
		}

		if (mColumnsWidth[iCol] == 5)
			mColumnsWidth[iCol] = 100;
		// Only multi-line text changes the row height, to the line count times the default row
		// height, without the 16-pixel padding.
		if (strText != null && strText.contains("\n")) {
			String[] straLines = strText.split("\n");
			mRowsHeights.set(iRow, straLines.length * m_iRowHeight);
		}
		mGridWidth = getGridWidth();
		mGridHeight = getGridHeight();
	}

	
	// -- Getters and setters --------------------------------------------
	/**
	 * get currently selected row
	 * 
	 * @see onLongPress function.
	 */
	public int getSelectedRow() {
		// -1 means no selection.
		return mSelectedRow;
	}
	
	public int getSelectedCol() {
		return mSelectedCol;
	}
	
	public void setSelectedRow(int iRow) {
		mSelectedRow = iRow;
	}

	public int getFocusedRow() {
		return mFocusedRow;
	}

	/**
	 * Doesn't redraw; setFocusedCol does.
	 */
	public void setFocusedRow(int iRow) {
		mFocusedRow = iRow;
	}

	public int getFocusedCol() {
		return mFocusedCol;
	}

	public void setFocusedCol(int iCol) {
		mFocusedCol = iCol;
		invalidate();
	}

	/**
	 * Sizes and positions the shared gradient for each header cell before drawing it.
	 */
	private void drawGradient(Canvas canvas, float left, float top, int width, int height) {
		mHeaderGrad.setSize(width, height);
		mHeaderGrad.setBounds((int) left, (int) top, (int)left + width, (int)top + height);
		mHeaderGrad.draw(canvas);
    }

	/**
	 * Read by onSingleTapUp to decide whether a tap opens the editor.
	 */
	public void allowEditing (boolean bAllowEditing) {
		m_bAllowEditing = bAllowEditing;
	}
	
	/**
	 * Maps raw screen coordinates to a cell in the same way as onLongPress.
	 */
	private void startEdit (float left, float top) {
		int iTop;
		float flX = -mX * mScale;
        float flY = -mY * mScale;
        iTop = mGridCallback.getTop();
        int iStartRow = getRowFromOffsetY(top - iTop + flY);
        int iStartCol = getColumnFromOffsetX(left + flX);

        // Header cells and points past the grid don't open the editor.
        if (iStartRow != 0 && iStartCol != 0) {
        	Log.d(TAG, "onEdit column " + iStartCol);
	        Log.d(TAG, "onEdit row " + iStartRow);

		    MainActivity.gLogger.putt("startEdit %d, %d\n", iStartRow, iStartCol);
			final int iRowTop = getRowOffset(iStartRow) - (int)mRowsHeights.get(iStartRow);
			final int iColLeft = getColumnOffset(iStartCol) - mColumnsWidth[iStartCol] + 2;
	
			// Only one edit dialog can be open; -1 coordinates are also refused.
			if (mPopupWindow != null && mPopupWindow.isShowing()) return;
			if (left == -1 || top == -1) return;
			
			mEdit = new EditText(getContext());
			final String strOldText = mGridCallback.getCellText(iStartRow, iStartCol);
			mEdit.setText(strOldText);
			mEdit.setLongClickable(true);
			mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			// Puts the cursor after any existing text.
			if (strOldText != null && strOldText.length() > 0) mEdit.setSelection(strOldText.length());
					
			AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
			dlg.setView(mEdit);
			dlg.setPositiveButton("Done", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strData = mEdit.getText().toString();
						// The callback is notified and the grid re-measured only when the text
						// changed or the old text was null.
						if (strOldText == null || !strOldText.contentEquals(strData)) {
							mGridCallback.setCellText(strData, iStartRow, iStartCol);
							mGridCallback.onEditFinish(iStartRow, iStartCol, strData);
							recalculateGrid();
						}
						invalidate();
					}
				});
			dlg.setNegativeButton("Cancel", null);
			mPopupWindow = dlg.create();
	        mPopupWindow.show();
			// iMgr is public and starts null, so it has to be assigned before any edit begins.
			iMgr.showSoftInput(mEdit, InputMethodManager.SHOW_FORCED);
			iMgr.showSoftInputFromInputMethod(mEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
			iMgr.toggleSoftInput(0, 0);
			
			mEdit.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean bRet = false;
					// Only the first key-down of a volume key closes the dialog without saving.
					if (((keyCode ==  KeyEvent.KEYCODE_VOLUME_UP) || (keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN))
							&& event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						mPopupWindow.dismiss();
						bRet = true;
					}
					else if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
    						String strData = mEdit.getText().toString();
    						if (strOldText == null || !strOldText.contentEquals(strData)) {
    							mGridCallback.setCellText(strData, iStartRow, iStartCol);
    							mGridCallback.onEditFinish(iStartRow, iStartCol, strData);
    							recalculateGrid();
    						}
    						invalidate();
							mPopupWindow.dismiss();
						}						
					}
					// Enter commits like Done but still returns false, so the key event isn't
					// consumed.
					return bRet;
				}
			});
        }
	}
	
	public void insertIntoEditCell(String strText) {
		// Text is appended only while the edit field is on screen.
		if (mEdit != null && mEdit.isShown()) mEdit.append(strText);
	}

	/** Shows whether the grid enters the editing mode.
	 * @return Returns true if the grid enters the editing mode.
	 */
	@Override
	public boolean isInEditMode() {
		// Overrides View's method to report whether the edit dialog is open.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void stopEdit() {
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	/**
	 * Sets the column at iColNum as hidden - will not appear on grid.
	 * @param iColNum will be the column that may be hidden - 0 based.
	 * @param bHidden whether to hide the column,
	 * true=hidden, false=display.
	 */
	public boolean setColumnHidden(int iColNum, boolean bHidden) {
		// A negative index returns false; an index past the array is caught and also returns
		// false.
		boolean bRet = false;
		if (iColNum < 0) return bRet;
		
		try {
			mColumnsHidden[iColNum] = bHidden;
		} catch(Exception e) {
			return bRet;
		}
		recalculateGrid();
		invalidate();
		bRet = true;
		return bRet;
	}
	
	public void setRowHidden(int iRowNum, boolean bHidden) {
		// Only true entries are stored; a shown row is deleted, and lookups of absent keys give
		// false.
		if (bHidden) {
			mRowsHidden.put(iRowNum, true);
		}
		else {
			mRowsHidden.delete(iRowNum);
		}
		recalculateGrid();
		invalidate();
	}
	
	/**
	 * Absent keys read as false, so rows are visible by default.
	 */
	private boolean isRowHidden (int iRowNum) {
		return mRowsHidden.get(iRowNum);
	}

	/** Sets whether the row is merged.
	 * @param iRowNum - the row number
	 * @param bMerged - if true, then the row should be merged
	 */
	public void setRowMerged(int iRowNum, boolean bMerged) {
		if (bMerged) {
			mRowsMerged.put(iRowNum, true);
		} else {
			mRowsMerged.delete(iRowNum);
		}
		recalculateGrid();
		invalidate();
	}
	
	/**
	 * Absent keys read as false, so rows are unmerged by default.
	 */
	private boolean isRowMerged (int iRowNum) {
		return mRowsMerged.get(iRowNum);
	}
	
    /**
     * Pixel height for each row by index, padding included; the row count is also kept separately
     * in mRowNumber.
     */
    private ArrayList<Integer> mRowsHeights = new ArrayList<Integer>();	
	private int [] mColumnsWidth = null;
	private boolean [] mColumnsHidden = null;
	/**
	 * Sparse sets of hidden and merged row indexes; shiftRowFlags keeps them aligned when a row is
	 * removed.
	 */
	private SparseBooleanArray mRowsHidden = new SparseBooleanArray();
	private SparseBooleanArray mRowsMerged = new SparseBooleanArray();
	private int mRowNumber = 0;
	private int mColNumber = 0;
	
	private int mSelectedRow = -1;
	private int mSelectedCol = -1;
	
	/**
	 * Focused cell drawn with the blue rectangle; initGrid moves it to the last row and column 1.
	 */
	private int mFocusedRow = -1;
	private int mFocusedCol = -1;
	
	private int mTextSize = 17;
	
	private GridCallback mGridCallback = null;

	private Paint mGridPaint = null;
	private Paint m_BorderPaint = null;
	private Paint m_FocusPaint = null;
	private Paint m_SelectedRowPaint = null;
	private Paint m_MergedRowPaint = null;
	private TextPaint mTextPaint = null;
	
	/**
	 * Used by startEdit to show the soft keyboard.
	 */
	public InputMethodManager iMgr = null;
	AlertDialog mPopupWindow = null;
	private EditText mEdit = null;
	private boolean m_bAllowEditing = true;
	private static final int DEFAULT_TEXT_SIZE = 17;
	private static final int DEFAULT_COL_WIDTH = 100;
	private static final int DEFAULT_PAD = 2;
	private int m_iRowHeight = DEFAULT_TEXT_SIZE;
	/**
	 * Widest merged-row text plus 5; getGridWidth and getColumnOffset widen the grid to fit it.
	 */
	private int m_iMaxMergedRowWidth = 0;
	
	/**
	 * Source of the visible width and height used for clipping in drawGrid.
	 */
	Display m_Display = null;
	Rect m_DisplayRect = null;
	Context cntx = null;
}
