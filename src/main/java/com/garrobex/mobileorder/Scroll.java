/*
 * Draws a scrollable, zoomable table of text cells that a GridCallback supplies, and lets the user
 * edit a cell in a popup. Row heights and column widths are measured from the callback's text by
 * the recalculate methods and summed into mGridWidth and mGridHeight, which bound scrolling and
 * flinging and feed measuring and the scrollbars. Touches go through a GestureDetector: scroll and
 * fling move the offsets mX and mY, a long press selects a cell, and a single tap opens an
 * EditText popup whose dismissal writes changed text back through the callback. onDraw advances
 * any running Scroller animation and then draws only the rows and columns from the first visible
 * index onward. iMgr must be assigned before a tap starts editing, because startEdit calls it
 * directly.
 */
package com.garrobex.mobileorder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;

public class Scroll extends View implements GestureDetector.OnGestureListener, ZoomButtonsController.OnZoomListener 
{

	private final static String TAG = "Scroll";
	/**
	 * onZoom clamps mScale to this range, moving in steps of 0.1.
	 */
	private final static float MAX_ZOOM = 3.0f;
	private final static float MIN_ZOOM = 1.0f;
	
	private final static int DEFAULT_COL_WIDTH = 100;
	private final static int DEFAULT_PAD = 2;
	private final static int DEFAULT_TITLE_HEIGHT = 25;
	private final static int DEFAULT_GRID_WEIGHT = 1;
	private final static int DEFAULT_TEXT_SIZE = 17;

	/**
	 * These two extents belong to each Scroll instance; mTitleHeight is static and shared by
	 * every instance.
	 */
	private int mGridWidth = 0;
	private int mGridHeight = 0;

	/**
	 * Scroll offsets in grid units. onScroll clamps them to between (view size minus grid size)
	 * and 0, and fling uses the same bounds, so they are normally zero or negative. Drawing uses
	 * -mX * mScale as the grid coordinate at the left edge.
	 */
	private float mX;
	private float mY;

	/**
	 * Subtracted from the display height when the border is drawn and rows are culled. Because it
	 * is static, setTitleHeight on one instance changes it for all of them.
	 */
	private static int mTitleHeight			= DEFAULT_TITLE_HEIGHT;
	/**
	 * One height per row, and row 0 is the header line drawn over a gradient. New rows get
	 * m_iRowHeight, and recalculation replaces that with 16 plus the text height.
	 */
	private ArrayList<Integer> mRowsHeights	= new ArrayList<Integer>();
	/**
	 * Parallel to mColumnsHidden and indexed by column. A hidden column adds nothing to any offset
	 * and is skipped when drawing.
	 */
	private int[] mColumnsWidth 			= null;
	private boolean[] mColumnsHidden 		= null;

	private int mRowNumber				= 0;
	private int mColNumber				= 0;
    /**
     * A value of -1 means nothing is selected, and onDown resets it to -1. The focused cell gets a
     * blue outline, and initGrid places it on the last row, column 1.
     */
    private int mSelectedRow			= -1;
    private int mSelectedCol			= -1;
    private int mFocusedRow				= -1;
    private int mFocusedCol				= -1;
    
    private int mTextSize				= DEFAULT_TEXT_SIZE;

    private GridCallback mGridCallback	= null;

    // Paint objects for painting
    private Paint				mGridPaint			= null;
    private Paint				m_BorderPaint		= null;
    private Paint				m_FocusPaint		= null;
    private Paint				m_SelectedRowPaint	= null;
    private TextPaint			mTextPaint			= null;
    private Paint.FontMetrics	mTextFm				= null;

    // Edit Support
    public  InputMethodManager  iMgr		= null;
    PopupWindow					mPopupWindow= null;
    private EditText			mEdit		= null;
    private boolean				m_bAllowEditing	= true; // Allow editing of data?

    private boolean m_bFreezeHeaderLine	= false;
    /**
     * Default height for new rows, taken from font metrics in initPaintComponents. That method
     * runs before initGrid in the constructor, so the first rows get it.
     */
    private int	m_iRowHeight			= DEFAULT_TEXT_SIZE;
    
    private GradientDrawable mHeaderGrad;

    // Movement support
	private Scroller mScroller;
	private GestureDetector mGestureDetector;

	private float mScale;

	private ZoomButtonsController mZoomController;

	private TextView mZoomLabel;

	private NumberFormat mZoomFormat;

	private Matrix mMatrix;

	/**
	 * The origin point. Mapping it through mMatrix into mDst yields the current translation, which
	 * the scrollbar offset methods read.
	 */
	private static float[] SRC =
	{ 0.0f, 0.0f };
	private float[] mDst;

	Display m_Display	= null;
	Rect m_DisplayRect	= null;

	Context cntx = null;

	public Scroll(Context context, AttributeSet attrs, int iRowNum, int iColNum, GridCallback callback)
	{
		super(context, attrs);
		
		cntx = context;

		// The callback is stored first because initGrid's recalculateGrid reads rows from it. The
		// Scroller and the paints also have to exist before initGrid, which calls startScroll and
		// measures text.
		mGridCallback = callback;
		m_Display		= ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		mScroller = new Scroller(context);

		initPaintComponents();
		initGrid(iRowNum, iColNum);
		
		mGridWidth = getGridWidth();
		mGridHeight = getGridHeight();

		mGestureDetector = new GestureDetector(this);
		mScale = 1f;

		mZoomController = new ZoomButtonsController(this);
		mZoomController.setAutoDismissed(true);
		mZoomController.setOnZoomListener(this);
		mZoomController.setZoomSpeed(25);
		mZoomController.setZoomInEnabled(mScale < MAX_ZOOM);
		mZoomController.setZoomOutEnabled(mScale > MIN_ZOOM);

		makeZoomLabel(context, mZoomController);
		mZoomFormat = NumberFormat.getPercentInstance();
		mZoomLabel.setText("Zoom: " + mZoomFormat.format(mScale));

		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);

        Object[] os = new Object[1];
		// Calls View's initializeScrollbars through reflection with this view's styled attributes,
		// so that the scrollbars enabled above get their drawables. Any failure is only printed,
		// and the TypedArray is recycled afterwards in every case.
		TypedArray a = context.obtainStyledAttributes(R.styleable.Scroll);
		os[0] = a;
		try {
            Method initializeScrollbars = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
            initializeScrollbars.invoke(this, os);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        a.recycle();

		mMatrix = new Matrix();
		mDst = new float[2];

		// The minimum size equals the grid's extent. super.onMeasure reads it back when onMeasure
		// runs.
		setMinimumHeight(mGridHeight);
		setMinimumWidth(mGridWidth);
	}
	
	public Scroll(Context context, AttributeSet attrs, GridCallback callback)
	{
		// DEFAULT_PAD is passed as both the row count and the column count, which gives a 2 by 2
		// grid.
		this(context, attrs, DEFAULT_PAD, DEFAULT_PAD, callback);
	}

	public Scroll(Context context, GridCallback callback)
	{
		this(context, null, DEFAULT_PAD, DEFAULT_PAD, callback);
	}

	public Scroll(Context context, int iRowNum, int iColNum, GridCallback callback)
	{
		this(context, null, iRowNum, iColNum, callback);
	}
	
	/*****************************************/
	// event-handling methods
	public void setGridCallback(GridCallback callback)
	{
		mGridCallback = callback;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mZoomController.setVisible(false);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch goes to the gesture detector, and its result is this view's result.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// computeScrollOffset stays true while a fling or startScroll is running. The invalidate
		// below asks for another frame, so the animation keeps going until it ends. An axis along
		// which the view is larger than the grid is pinned to 0.
		if (mScroller.computeScrollOffset()) 
		{
			mX = mScroller.getCurrX();
			mY = mScroller.getCurrY();

			if (getWidth() > mGridWidth)
				mX = 0;

			if (getHeight() > mGridHeight)
				mY = 0;

			invalidate();
		}

		// Filter matrix
		mMatrix.reset();

		// The matrix only records the translation for the scrollbar offset methods. Drawing itself
		// receives the negated, scaled offsets directly.
		mMatrix.preTranslate(mX * mScale, mY * mScale);	
		drawGrid(canvas, -mX * mScale, -mY * mScale);
	}

	// Return offset and extent to implement scrollbars
	@Override
	protected int computeHorizontalScrollExtent()
	{
		// The scroll range is View's default, which is the view width. Example: width 480, grid
		// 960, scale 1 gives 480 * 480 / 960 = 240, so the thumb covers half the track.
		return Math.round((float)computeHorizontalScrollRange() * (float)getWidth() / ((float)mGridWidth * mScale));
	}

	@Override
	protected int computeHorizontalScrollOffset()
	{
		// mDst[0] becomes mX * mScale, so x equals -mX. Example: mX -480 with grid 960 and range
		// 480 gives an offset of 240.
		mMatrix.mapPoints(mDst, SRC);
		float x = -mDst[0] / mScale;
		return Math.round(computeHorizontalScrollRange() * x / (float)mGridWidth);
	}

	@Override
	protected int computeVerticalScrollExtent()
	{
		return Math.round((float)computeVerticalScrollRange() * (float)getHeight() / ((float)mGridHeight * mScale));
	}

	@Override
	protected int computeVerticalScrollOffset()
	{
		mMatrix.mapPoints(mDst, SRC);
		float y = -mDst[1] / mScale;
		return Math.round(computeVerticalScrollRange() * y / (float)mGridHeight);
	}

	/******************************************
	 * GestureListener implementation
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		// Clears any selection and hides the zoom buttons. Returning true makes the detector
		// report the down event as consumed, so this view keeps receiving the gesture that
		// follows.
		mSelectedRow	= -1;
		mZoomController.setVisible(false);
		
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Fling bounds run from (view size minus grid size) up to 0. Example: width 480 and grid
		// 960 let x travel from -480 to 0.
		int minX = getWidth() - mGridWidth;
		int minY = getHeight() - mGridHeight;
		mScroller.fling((int) mX, (int) mY, (int) velocityX, (int) velocityY,
		minX, 0, minY, 0);
		invalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		// Converting from current X,Y to virtual grid X,Y on which touch event occurred
		float flX = -mX * mScale;
		float flY = -mY * mScale;
		Object[] os = new Object[1];
		Rect r1 = new Rect();
		
		this.getGlobalVisibleRect(r1);
		int iTop = r1.top;
		Log.d(TAG, "onLongPres Y = " + e.getRawY());
		Log.d(TAG, "grid top Y = " + iTop);
		MobileOrderApp.gLogger.putt("onLongPres Y = %d\n", (int)e.getRawY());
		os[0] = iTop;
		MobileOrderApp.gLogger.putt("grid top Y = %d\n", os[0]);
		
		mSelectedRow = getRowFromOffsetY(e.getRawY() - iTop + flY);
		mSelectedCol = getColumnFromOffsetX(e.getRawX() + flX);
		MobileOrderApp.gLogger.putt("onLongPres column = %d\n", mSelectedCol);
		MobileOrderApp.gLogger.putt("onLongPres row = %d\n", mSelectedRow);
		Log.d(TAG, "onLongPress column " + mSelectedCol);
		Log.d(TAG, "onLongPres row " + mSelectedRow);
		if (mSelectedRow == 0 || mSelectedCol == 0)
			return;
		performLongClick();

		invalidate();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{

		{
			// Dividing by the scale makes a given finger movement move the grid less when zoomed
			// in. Example: width 480, grid 960, mX -100 and distanceX 50 give -150, which lies
			// inside [-480, 0].
			mX -= distanceX / mScale;
			mY -= distanceY / mScale;

			mX = Math.max(getWidth() - mGridWidth, Math.min(0, mX));
			mY = Math.max(getHeight() - mGridHeight, Math.min(0, mY));

			// When the grid is narrower than the view, the clamp's lower bound is positive, so the
			// offset is forced to 0 instead.
			if (getWidth() > mGridWidth)
				mX = 0;

			if (getHeight() > mGridHeight)
				mY = 0;

			invalidate();
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (m_bAllowEditing)
			startEdit(e.getRawX(), e.getRawY());
		
		// Returning false reports the tap to the detector as unconsumed.
		return false;
	}

	/**************************************************************************/

	// zoom events handling
	@Override
	public void onVisibilityChanged(boolean visible)
	{
	}

	@Override
	public void onZoom(boolean zoomIn)
	{
		// Adds or subtracts 0.1 and clamps. Example: 2.95 + 0.1 becomes 3.0, which then disables
		// zoom-in because the clamped value equals MAX_ZOOM exactly.
		mScale += (zoomIn ? 0.1 : -0.1);
		mScale = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, mScale));

		mZoomLabel.setText("Zoom: " + mZoomFormat.format(mScale));
		invalidate();

		mZoomController.setZoomInEnabled(mScale != MAX_ZOOM);
		mZoomController.setZoomOutEnabled(mScale != MIN_ZOOM);
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// super.onMeasure runs afterwards and sets the final measured size from the minimum size
		// and the measure specs.
		setMeasuredDimension(mGridWidth, mGridHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Adds a text-view displaying the current zoom level floating above the
	 * {@link ZoomButtonsController}.
	 */
	private void makeZoomLabel(Context context, ZoomButtonsController controls)
	{
		// Removes the zoom controls from their container, stacks the label above them in a
		// vertical LinearLayout, and puts that layout back using the controls' original layout
		// params.
		ViewGroup container = controls.getContainer();
		View zoomControls = controls.getZoomControls();
		ViewGroup.LayoutParams controlsLayout = zoomControls.getLayoutParams();

		container.removeView(zoomControls);
		LinearLayout innerContainer = new LinearLayout(context);
		innerContainer.setOrientation(LinearLayout.VERTICAL);

		mZoomLabel = new TextView(context);
		mZoomLabel.setPadding(12, 0, 12, 0);
		mZoomLabel.setTypeface(Typeface.DEFAULT_BOLD);
		mZoomLabel.setTextColor(Color.BLACK);
		PaintDrawable paintDraw = new PaintDrawable(0xEEFFFFFF);
		paintDraw.setCornerRadius(6);
		mZoomLabel.setBackgroundDrawable(paintDraw);
		mZoomLabel.setTextSize(20);
		mZoomLabel.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout.LayoutParams innerLayout = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		innerLayout.gravity = Gravity.CENTER_HORIZONTAL;

		innerContainer.addView(mZoomLabel, innerLayout);
		innerContainer.addView(zoomControls);

		container.addView(innerContainer, controlsLayout);
	}

	// Grid calculation methods
	private int getGridWidth()
	{
		// Starts with a 4 px margin and adds only visible columns. Example: widths 100 and 50 with
		// the second column hidden give 104.
		int iWidth = 4;
		for (int i = 0; i < mColNumber; i++)
			if (!mColumnsHidden[i])
				iWidth += mColumnsWidth[i];
		
		return iWidth;
	}

	private int getGridHeight()
	{
		// Sums every row height plus a 4 px margin.
		int iHeight = 4;
		for (int i = 0; i < mRowNumber; i++)
			iHeight += mRowsHeights.get(i);

		return iHeight;
	}

	private void initPaintComponents()
	{
		// Create the grid paint object
		mGridPaint = new TextPaint();
		mGridPaint.setAntiAlias(false);
		mGridPaint.setStrokeWidth(DEFAULT_GRID_WEIGHT);
		mGridPaint.setColor(0x77000000);
		mGridPaint.setStyle(Paint.Style.STROKE);
		
		m_BorderPaint = new Paint();
		m_BorderPaint.setAntiAlias(true);
		m_BorderPaint.setColor(Color.BLACK);
		m_BorderPaint.setStyle(Paint.Style.STROKE);
		m_BorderPaint.setStrokeWidth(DEFAULT_PAD);

		m_FocusPaint = new Paint();
		m_FocusPaint.setAntiAlias(true);
		m_FocusPaint.setColor(Color.BLUE);
		m_FocusPaint.setStyle(Paint.Style.STROKE);
		m_FocusPaint.setStrokeWidth(DEFAULT_PAD);
		
		m_SelectedRowPaint = new Paint();
		m_SelectedRowPaint.setAntiAlias(false);
		m_SelectedRowPaint.setColor(0x9900FF00);
		m_SelectedRowPaint.setStyle(Paint.Style.FILL);
		m_SelectedRowPaint.setStrokeWidth(DEFAULT_GRID_WEIGHT);

		// Set up paint for the text on the rows
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setStrokeWidth(DEFAULT_GRID_WEIGHT);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setTextSize(mTextSize);
		mTextFm = mTextPaint.getFontMetrics();
		
		// Row height comes from the same text paint that draws cell text.
		m_iRowHeight = getTextSize(mTextPaint);
		
		// Create the grad shader for nice stylish header
	    int[] GradColors = new int[3];
	    GradColors[0] = 0xFFFFFFFF;
	    GradColors[1] = 0xFF888888;
	    GradColors[2] = 0xFF888888;
	    
		mHeaderGrad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GradColors);
	}

	private int getTextSize(Paint paintText)
	{
		Paint.FontMetrics fm = paintText.getFontMetrics();
		
		// Example: top -16, bottom 4 and descent 4 give 16 + 4 + 4 = 24.
		return (int)(Math.abs(fm.top) + fm.bottom + Math.abs(fm.descent));
	}
	
	// Draw the grid
	private void drawGrid(Canvas canvas, float flX, float flY)
	{
		// Culling uses the display size rather than the view size.
		int idisplayWidth	= m_Display.getWidth();
		int idisplayHeight	= m_Display.getHeight();

		// If the grid width is smaller than the screen width, don't scroll horizontally
		if (mGridWidth < idisplayWidth)
			flX = 0;

		// Clean canvas
		canvas.drawColor(Color.WHITE);

		// Draw border
		canvas.drawRect(DEFAULT_PAD, DEFAULT_PAD, idisplayWidth - DEFAULT_PAD, idisplayHeight - mTitleHeight - DEFAULT_PAD, m_BorderPaint);

		// Despite its name, this is the first row whose bottom edge lies below flY, that is, the
		// first visible row.
		int topColumnIndex = getRowFromOffsetY(flY);
		int startColIndex = getColumnFromOffsetX(flX);

		// REDRAW ONLY THOSE ROWS/COLUMNS THAT COME INTO VIEW
		if (mGridCallback != null)
		{
			// Draw rows
			if (m_bFreezeHeaderLine)
				topColumnIndex++;
			
			for(int rowIndex = topColumnIndex ; rowIndex < mRowsHeights.size(); rowIndex++)
			{
				// drawRow returns true once a row starts below the visible area, which ends the
				// loop.
				if (drawRow(canvas, flX, flY, rowIndex, startColIndex))
					break;
			}
			// Redraw first line on top of that 
			if (m_bFreezeHeaderLine)
				drawRow(canvas, flX, 0 , 0, startColIndex);
		}

		// Vertical lines between columns
		for (int i = startColIndex; i < mColumnsWidth.length; i++)
		{
			if (!mColumnsHidden[i])
			{
				int off1 = getColumnOffset(i);

				// Draws a line at each visible column's right edge and skips columns that start
				// past the display width. Lines stop at the smaller of the grid height and the
				// display height minus the title height.
				if (off1 <= flX + idisplayWidth + DEFAULT_PAD)
					canvas.drawLine(off1 - flX + DEFAULT_PAD, DEFAULT_PAD, off1 - flX + DEFAULT_PAD, Math.min(mGridHeight, idisplayHeight - mTitleHeight) - DEFAULT_PAD, mGridPaint);
			}
		}
		// Horizontal lines between rows
		for (int i = topColumnIndex; i < mRowsHeights.size(); i++)
		{
			int off1 = getRowOffset(i);

			// Each line sits at a row's bottom edge, and the loop stops at the first row that lies
			// below the screen.
			if (off1 > idisplayHeight + flY + mTitleHeight + DEFAULT_PAD)
				break;

			canvas.drawLine(DEFAULT_PAD, off1 - flY + DEFAULT_PAD, Math.min(mGridWidth, idisplayWidth) - DEFAULT_PAD, off1 - flY + DEFAULT_PAD, mGridPaint);
		}
	}

	// Draw row on the grid; returns true once the row lies below the visible area
	private boolean drawRow(Canvas canvas, float flX, float flY, int iRowIndex, int startColIndex)
	{			
		// getRowOffset includes the row itself, so off1 is the row's bottom edge, and subtracting
		// its height gives the top.
		int off1	= getRowOffset(iRowIndex);
		int rowH	= 0;
		
		if (m_bFreezeHeaderLine)
			rowH = mRowsHeights.get(0);

		// A null row draws nothing and returns false, so drawGrid moves on to the next row.
		String[] strData = mGridCallback.getRow(iRowIndex);
		
		if (strData != null)
		{
			// Make sure we don't draw stuff that is not visible
			if (off1 > flY + m_Display.getHeight() + mTitleHeight + DEFAULT_PAD)
				return true;

			for (int j = startColIndex; j < mColumnsWidth.length; j++)
			{
				if (!mColumnsHidden[j])
				{
					// off2 is the column's left edge, because getColumnOffset includes this
					// visible column's own width.
					int off2 = getColumnOffset(j) - mColumnsWidth[j];
					int iXOff = DEFAULT_PAD;
					
					// Returns false rather than true, so the rows below are still drawn.
					if (off2 > flX + m_Display.getWidth() + DEFAULT_PAD)
						return false;

					// Cells in the header row or in the first column get the gradient background.
					if (iRowIndex == 0 || j == 0)
						drawGradient(canvas, off2 - flX + DEFAULT_PAD, off1 - mRowsHeights.get(iRowIndex) - flY + DEFAULT_PAD, mColumnsWidth[j],
						mRowsHeights.get(iRowIndex));

					// An image is drawn 32 px square at the cell's top left, and the text is
					// shifted 35 px right to make room for it.
					Drawable dw = mGridCallback.getCellImage(iRowIndex, j);
					if (dw != null)
					{
						dw.setBounds((int) (off2 - flX + DEFAULT_PAD), (int) (off1 - mRowsHeights.get(iRowIndex) - flY + DEFAULT_PAD), (int) (off2 - flX + DEFAULT_PAD)
								+ 32, (int) (off1 - mRowsHeights.get(iRowIndex) - flY + DEFAULT_PAD) + 32);
						dw.draw(canvas);
						iXOff += 35;
					}

					// The selected row is filled in every column, including the header column.
					if(iRowIndex == mSelectedRow)
						canvas.drawRect(off2 + 2 + DEFAULT_PAD - flX, off1 + 2 + DEFAULT_PAD - flY - mRowsHeights.get(iRowIndex), off2 + mColumnsWidth[j] + DEFAULT_PAD - 1 - flX, off1 + DEFAULT_PAD - 1 - flY,
							m_SelectedRowPaint);

					// The focus outline is never drawn on a header cell.
					if (j!=0 && iRowIndex!=0 && iRowIndex==mFocusedRow && j==mFocusedCol)
						canvas.drawRect(off2 + 2 + DEFAULT_PAD - flX, off1 + 2 + DEFAULT_PAD - flY - mRowsHeights.get(iRowIndex), off2 + mColumnsWidth[j] + DEFAULT_PAD - 1 - flX, off1 + DEFAULT_PAD - 1 - flY,
								m_FocusPaint);
					
					// Draw the text
					canvas.drawText(strData[j], off2 - flX + iXOff, off1 - flY + DEFAULT_PAD - mTextFm.descent, mTextPaint);
				}
			}
		}
		return false;
	}

	/**
	 * Adds up heights until the running bottom passes flY. Example: heights 20 and 20 give row 1
	 * for y 25, and row 0 for y 50 (past the end) or for a negative y.
	 */
	private int getRowFromOffsetY(float flY)
	{
		int off1 = 0;
		int off2 = 0;
		for (int i = 0; i < mRowsHeights.size(); i++)
		{
			off1 += mRowsHeights.get(i);
			if (flY < off1)
			{
				off2 = i;
				break;
			}
		}
		return off2;
	}

	/**
	 * Works like getRowFromOffsetY but skips hidden columns, and it also returns 0 past the last
	 * column.
	 */
	private int getColumnFromOffsetX(float flX)
	{
		int off1 = 0;
		int off2 = 0;
		for (int i = 0; i < mColumnsWidth.length; i++)
		{
			if (!mColumnsHidden[i]) {
				off1 += mColumnsWidth[i];
				if (flX < off1)
				{
					off2 = i;
					break;
				}
			}
		}
		return off2;
	}

	/**
	 * Returns the bottom edge of the row, including the row itself. Example: heights 20 and 20
	 * give 40 for row 1. A row index past the list makes get throw.
	 */
	private int getRowOffset(int row)
	{
		int offs = 0;
		for (int i = 0; i <= row; i++)
			offs += mRowsHeights.get(i);

		return offs;
	}

	/**
	 * Returns the right edge of the column. A hidden column yields the same value as the visible
	 * column before it.
	 */
	private int getColumnOffset(int column)
	{
		int offs = 0;
		for (int i = 0; i <= column; i++) {
			if (!mColumnsHidden[i]) {
				offs += mColumnsWidth[i];
			}
		}
		return offs;
	}

	private int getTextWidth(String strText)
	{
		// Compute the width of the text
		Rect rt = new Rect();
		// For an empty string the rect stays empty, so the width is 0. getTextHeight does the
		// same.
		if (strText.length() > 0)
			mTextPaint.getTextBounds(strText, 0, strText.length(), rt);

		return rt.width();
	}

	private int getTextHeight(String strText)
	{
		// Compute the height of the text
		Rect rt = new Rect();
		if (strText.length() > 0)
			mTextPaint.getTextBounds(strText, 0, strText.length(), rt);
			
		return rt.height();		
	}

	/**
	 * Recalculates all sizes from the new font metrics but requests no redraw here. m_iRowHeight
	 * keeps its old value for rows added later.
	 */
	public void setTextSize(int iTextSize)
	{
		mTextSize = iTextSize;
		mTextPaint.setTextSize(iTextSize);
		mTextFm = mTextPaint.getFontMetrics();

		recalculateGrid();
	}

	public void scrollToRow(int iRowIndex)
	{
		// Ends the scroll at mY = view height minus the row's bottom edge, which puts that row at
		// the bottom of the view. Example: height 400 and row bottom 600 give -200. The animation
		// runs once the view next draws.
		int off = -getRowOffset(iRowIndex) - (int) mY;
		mScroller.startScroll((int) mX, (int) mY, 0, getHeight() + off);
	}

	public void setTitleHeight(int iTitleHeight)
	{
		mTitleHeight = iTitleHeight;
	}
	
	public void initGrid(int iRowNum, int iColNum)
	{
		mRowNumber = iRowNum;
		mColNumber = iColNum;
		
		// Focus starts on the last row and in column 1.
		mFocusedRow = iRowNum - 1;
		mFocusedCol = 1;
		
		mRowsHeights.clear();
		mColumnsWidth = new int[mColNumber];
		mColumnsHidden = new boolean[mColNumber];
		
		for(int i = 0; i < mRowNumber; i++)
		{
			mRowsHeights.add(m_iRowHeight);
		}

		for(int i = 0; i < mColNumber; i++)
		{
			mColumnsWidth[i]	= DEFAULT_COL_WIDTH;
			mColumnsHidden[i] = false;
		}

		// recalculateGrid replaces the default widths and heights set above with measured ones.
		recalculateGrid();
		// Reset scroll
		mScroller.startScroll(0, 0, 0, 0);
	}

	public void addRow()
	{
		// Re-measures the previous last row as well as the new row. recalculateRow only ever
		// widens columns.
		mRowsHeights.add(m_iRowHeight);
		mRowNumber++;
		recalculateRow(mRowNumber - 2);
		recalculateRow(mRowNumber - 1);
		invalidate();
	}

	public void addColumn()
	{
		// The new column starts with width 0 and visible. recalculateColumn then raises it to the
		// 6 px minimum.
		int[] newcolumnswidth 		= new int[mColumnsWidth.length + 1];
		boolean[] newcolumnshidden 	= new boolean[mColumnsHidden.length+ 1];

		for(int i = 0; i < mColumnsWidth.length; i++)
			newcolumnswidth[i] = mColumnsWidth[i];
		for(int j = 0; j < mColumnsHidden.length; j++)
			newcolumnshidden[j] = mColumnsHidden[j];

		mColNumber++;
		mColumnsWidth = newcolumnswidth.clone();
		mColumnsHidden = newcolumnshidden.clone();

		recalculateColumn(mColNumber - 1);
		invalidate();
	}

	public void removeRows()
	{
		// Cached extents and the focused row keep their values until a recalculation runs.
		mRowsHeights.clear();
		mRowNumber = 0;
	}

	public void removeRow(int iRowIndex)
	{
		if (iRowIndex < mRowsHeights.size() && iRowIndex >= 0) 
		{
			mRowsHeights.remove(iRowIndex);
		}
		
		// Keeps focus on the same data row. Example: with focus on 5, removing row 3 moves it to
		// 4, and removing the focused row itself also moves focus up one.
		if (mFocusedRow >= iRowIndex)
			mFocusedRow--;

		mRowNumber--;

		recalculateGrid();
	}

	public void recalculateGrid()
	{
		// Recalculate grid (dimensions)
		MobileOrderApp.gLogger.putt("recalculateGrid [BEGIN]\n");
		MobileOrderApp.gLogger.putt("columns in grid: %d\n", mColumnsWidth.length);
		MobileOrderApp.gLogger.putt("rows in grid: %d\n", mRowsHeights.size());
		
		// Widths are reset and rebuilt as the largest text width over all rows plus 5, with 35
		// more for an image. Example: widths 40 and 60 give 65. A column whose first measurement
		// is exactly 5 (empty text, no image) becomes 100. A column that no row reaches stays at
		// 0.
		for (int x = 0; x < mColumnsWidth.length; x++)
			mColumnsWidth[x] = 0;

		for (int i = 0; i < mRowsHeights.size(); i++)
		{
			String[] strData = mGridCallback.getRow(i);
			// Stops at the first null or empty row, so rows after it keep their previous heights.
			if (strData == null  || strData.length == 0)
				break;

			// Only the first column's text sets the row height, and an empty string gives 16.
			int neededRowHeight = getTextHeight(strData[0]);

			mRowsHeights.set(i, 16 + neededRowHeight);

			for (int j = 0; j < strData.length; j++)
			{
				int iTxtWidth = getTextWidth(strData[j]);
				Drawable dw = mGridCallback.getCellImage(i, j);

				if (dw != null)
					iTxtWidth += 35;

				// Column is at least as wide as its content
				if (mColumnsWidth[j] < iTxtWidth + 5)
				{
					mColumnsWidth[j] = iTxtWidth + 5;
				}
				if (mColumnsWidth[j] == 5)
				{
					mColumnsWidth[j] = DEFAULT_COL_WIDTH;
				}

			}
		}

		mGridWidth = getGridWidth();
		mGridHeight = getGridHeight();
		MobileOrderApp.gLogger.putt("recalculateGrid [END]\n");
	}

	public void recalculateRow(int iRowIndex)
	{
		MobileOrderApp.gLogger.putt("recalculateRow (%d) [BEGIN]\n", iRowIndex);
		
		// Unlike recalculateGrid, this never resets widths and only widens them. It walks every
		// column index, so the row array needs that many entries.
		if (iRowIndex >= mRowNumber)
		{
			MobileOrderApp.gLogger.putt("recalculateRow [INTERRUPT]\n");
			return;
		}
		
		String[] strData = mGridCallback.getRow(iRowIndex);
		if (strData == null)
		{
			MobileOrderApp.gLogger.putt("recalculateRow [INTERRUPT]\n");
			return;
		}

		int neededRowHeight = getTextHeight(strData[0]);

		mRowsHeights.set(iRowIndex, 16 + neededRowHeight);

		for (int j = 0; j < mColumnsWidth.length; j++)
		{
			int iTxtWidth = getTextWidth(strData[j]);
			Drawable dw = mGridCallback.getCellImage(iRowIndex, j);

			if (dw != null)
				iTxtWidth += 35;

			// Column is at least as wide as its content
			if (mColumnsWidth[j] < iTxtWidth + 5)
			{
				mColumnsWidth[j] = iTxtWidth + 5;
			}
			if (mColumnsWidth[j] == 5) {
				mColumnsWidth[j] = DEFAULT_COL_WIDTH;
			}

		}
		mGridWidth = getGridWidth();
		mGridHeight = getGridHeight();
		MobileOrderApp.gLogger.putt("recalculateRow [END]\n");
	}

	public void recalculateColumn(int iRowIndex, int iColumnIndex)
	{
		// Measures a single cell, adding 32 for an image. Row heights and mGridHeight are not
		// touched.
		String strText = mGridCallback.getCellText(iRowIndex, iColumnIndex);
		Drawable dw = mGridCallback.getCellImage(iRowIndex, iColumnIndex);

		int iTxtWidth = 0;
		if (strText != null)
			iTxtWidth = getTextWidth(strText);

		if (dw != null)
			iTxtWidth += 32;

		// Column is at least as wide as its content
		if (mColumnsWidth[iColumnIndex] < iTxtWidth + 5)
		{
			mColumnsWidth[iColumnIndex] = iTxtWidth + 5;
		}
		if (mColumnsWidth[iColumnIndex] == 5)
		{
			mColumnsWidth[iColumnIndex] = DEFAULT_COL_WIDTH;
		}

		mGridWidth = getGridWidth();
	}
	
	public void recalculateColumn(int iColumnIndex)
	{
		// Column has at least minimal width
		if (mColumnsWidth[iColumnIndex] < DEFAULT_GRID_WEIGHT + 5)
		{
			mColumnsWidth[iColumnIndex] = DEFAULT_GRID_WEIGHT + 5;
		}
		if (mColumnsWidth[iColumnIndex] == 5)
		{
			mColumnsWidth[iColumnIndex] = DEFAULT_COL_WIDTH;
		}

		mGridWidth = getGridWidth();
	}

    public int getSelectedRow()
    {
    	// -1 accounts for the extra line at the top of the grid
    	return mSelectedRow - 1;
    }

    public int getSelectedCol()
    {
    	return mSelectedCol;
    }

    public void setSelectedRow(int iRow)
    {
    	mSelectedRow = iRow;
    }
    
    public int getFocusedRow()
    {
    	return mFocusedRow;
    }

    public void setFocusedRow(int iRow)
    {
    	mFocusedRow = iRow;
    }
    
    public int getFocusedCol()
    {
    	return mFocusedCol;
    }

    public void setFocusedCol(int iCol)
    {
    	mFocusedCol = iCol;
    	// Only this setter requests a redraw. setFocusedRow does not.
    	invalidate();
    }
    
    private void drawGradient(Canvas canvas, float left, float top, int width, int height)
    {
    	mHeaderGrad.setSize(width, height);
    	// The bounds decide where the gradient is drawn, in view coordinates that already account
    	// for scrolling.
    	mHeaderGrad.setBounds((int)left, (int)top, (int)left + width, (int)top + height);
    	mHeaderGrad.draw(canvas);
    }
    
    public void allowEditing(boolean bAllowEditing)
    {
    	m_bAllowEditing	= bAllowEditing;
    }
    
    public void setFreezeHeaderLine(boolean bFreezeHeaderLine)
    {
    	// Takes effect on the next draw.
    	m_bFreezeHeaderLine = bFreezeHeaderLine;
    }
    
    private void startEdit(final float x, final float y)
    {
		// Converting from current X,Y to virtual grid X,Y on which touch event occurred
		float flX = -mX * mScale;
		float flY = -mY * mScale;

		// x and y are raw screen coordinates, and the callback's top value is subtracted to get
		// the y within the grid.
		int iTop = mGridCallback.getTop();

		final int iStartRow = getRowFromOffsetY(y - iTop + flY);
		final int iStartCol = getColumnFromOffsetX(x + flX);
		// Header cells are never edited.
		if (iStartRow == 0 || iStartCol == 0)
			return;

		Log.d(TAG, "onEdit column " + iStartCol);
		Log.d(TAG, "onEdit row " + iStartRow);

		MobileOrderApp.gLogger.putt("startEdit %d, %d\n", iStartRow, iStartCol);

		// Top-left corner of the cell in unscrolled grid coordinates. The scroll offset is
		// subtracted when the popup is placed.
		int iYPos = getRowOffset(iStartRow) - mRowsHeights.get(iStartRow);
		int iXPos = getColumnOffset(iStartCol) - mColumnsWidth[iStartCol] + DEFAULT_PAD;

		// Only one editor can be open, so a tap while it is showing does nothing.
		if (mPopupWindow != null && mPopupWindow.isShowing())
			return;
		if (x == -1 || y == -1)
			return;

		mEdit						= new EditText(getContext());
		final String strOldText = mGridCallback.getCellText(iStartRow, iStartCol);
		mEdit.setText(strOldText);

		mEdit.setLongClickable(true);

		// The popup is exactly one cell wide and one pixel taller than the row.
		mPopupWindow = new PopupWindow(mEdit, mColumnsWidth[iStartCol], mRowsHeights.get(iStartRow) + 1, true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setContentView(mEdit);

		mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPopupWindow.setSoftInputMode(255);

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss()
			{
				// A null original value counts as empty. The callback is only told, and the grid
				// only re-measured, when the text actually changed.
				String strData = mEdit.getText().toString();
				String strPrevText = strOldText != null ? strOldText : "";
				if (!strPrevText.contentEquals(strData))
				{
					mGridCallback.setCellText(strData, iStartRow, iStartCol);
					recalculateGrid();
				}
				invalidate();
			}
		});

		// Replaces the background drawable that was set above.
		ColorDrawable dw = new ColorDrawable(0xff00ff00);
		mPopupWindow.setBackgroundDrawable(dw);
		// Places the editor over the cell: left edge plus padding minus the horizontal scroll, and
		// top minus the vertical scroll plus the callback's top.
		mPopupWindow.showAtLocation(this, Gravity.TOP | Gravity.LEFT, iXPos - (int) flX, iYPos - (int) flY + iTop + DEFAULT_PAD);

		mEdit.setFocusable(true);
		mEdit.setFocusableInTouchMode(true);
		mEdit.setBackgroundResource(R.drawable.edit);
		mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		mEdit.setTextSize(15);

		// Places the cursor after any existing text.
		if (strOldText != null && strOldText.length() > 0)
			mEdit.setSelection(strOldText.length());
		// iMgr must already be assigned by the owner of this view.
		iMgr.showSoftInput(mEdit, InputMethodManager.SHOW_FORCED);
		iMgr.showSoftInputFromInputMethod(mEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
		iMgr.toggleSoftInput(0, 0);
    }
    
    public void insertIntoEditCell(String strText)
    {
    	// mEdit survives after the popup is dismissed, so this only appends while the editor is
    	// actually visible.
    	if (mEdit != null && mEdit.isShown())
    		mEdit.append(strText);
    }
        
    @Override
    public boolean isInEditMode()
    {
    	// Reports editing as active exactly while the popup is showing.
    	return mPopupWindow != null && mPopupWindow.isShowing();
    }
    
    public void stopEdit()
    {
    	if (mPopupWindow != null && mPopupWindow.isShowing())
    		mPopupWindow.dismiss();
    }
    
    public boolean setColumnHidden(int iColNum, boolean bHidden)
    {
    	// A negative index returns false. An index past the end throws inside the try and also
    	// returns false. Otherwise the grid is re-measured and redrawn, and the method returns
    	// true.
    	if(iColNum < 0)
    		return false;
    	
    	try
    	{
    		mColumnsHidden[iColNum] = bHidden;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    	
    	recalculateGrid();
    	invalidate();
    	
    	return true;
    }
}
