/*
 * Runs an OpenGL ES 2 photo editor view: tool calls change renderer state at once or are posted to
 * the GL thread through queueEvent, and each committed edit is recorded as a typed operation in
 * editorActionQueue. That queue backs undo, redo, history replay after a pause or an applied rule,
 * and JSON export, while JSON import fills either it or a separate queue used only to build a
 * preview image. A history replay resets the renderer and reapplies operations 0 through the
 * current position. A nested Handler brings renderer results back to its own thread, where it
 * closes progress dialogs, switches toolbars, completes pending frame operations and builds
 * enhance objects the GL thread waits for. Flags such as isApplyingRule, showHistoryProcDialog and
 * m_historyProcessing are read and written from both threads and decide which steps each path
 * takes.
 */
package com.caltefen.photoeditor.renderer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.caltefen.photoeditor.IImageProcessor;
import com.caltefen.photoeditor.IMainToolbarFactory;
import com.caltefen.photoeditor.IResourcesCollectionsFactory;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.photoeditor.PreviewGallery;
import com.caltefen.photoeditor.collage.CollageEnhance;
import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.IFocusableEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.frames.forpreview.PicPreviewFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.multistickers.MultiStickers;
import com.caltefen.photoeditor.renderer.IActionQueue.ICropOperation;
import com.caltefen.photoeditor.renderer.IActionQueue.IEnhanceOperation;
import com.caltefen.photoeditor.renderer.IActionQueue.IFilterOperation;
import com.caltefen.photoeditor.renderer.IActionQueue.IFrameOperation;
import com.caltefen.photoeditor.renderer.IActionQueue.IHorizFlipOperation;
import com.caltefen.photoeditor.renderer.IActionQueue.IOperation;
import com.caltefen.photoeditor.renderer.IActionQueue.IRotationOperation;
import com.caltefen.photoeditor.renderer.IActionQueue.IStickerOperation;
import com.caltefen.photoeditor.renderer.IActionQueue.IVertFlipOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crop, frame, filter, rotation and touch tools all report to this view, which holds each tool's
 * uncommitted state until an apply method adds an operation to the queue.
 */
public class PhotoGLSurfaceView extends GLSurfaceView  implements IPictureRotation, IPictureRenderer, ICropPicture, IUndoRedoOperations, IPictureUpdater, IImageProcessor{
	
	/**
	 * The filter or enhance currently previewed but not yet committed; m_isAppliedFilter is true
	 * while that preview is active, and addAppliedFilterToChain or discardFilter clear both.
	 */
	private IPicturesFilter m_appliedFilter;
	private boolean m_isAppliedFilter = false;
	/**
	 * procDlg covers history replay, undo and redo; frameProcDlg covers frame downloading and
	 * shows progress text from message UPD_FRAME_DOWNLOADING.
	 */
	private ProgressDialog procDlg;
	private ProgressDialog frameProcDlg;
	/**
	 * Frame on screen for positioning; null when none, and reset to null once the frame is baked
	 * in by message 9.
	 */
	private IPicturesFrame m_currentFrame = null;
	/**
	 * Message 7 closes procDlg only when one of these is set, then clears both.
	 */
	private boolean m_processingUndoOp = false;
	private boolean m_processingRedoOp = false;
	/**
	 * Set by every rotate or flip call and cleared by applyRotation or discardRotation;
	 * isRitationChanged reports it.
	 */
	private boolean m_isRotationChanged = false;
	
	private Timer m_timer; 
	
	
	/**
	 * Crop borders kept across onPause so applyUnfinishedActions can rebuild the crop frame after
	 * replay; null when no crop is pending.
	 */
	private CropRect m_cropRect;
	private float m_prevAngle;
	private float m_PreviousX;
	private float m_PreviousY;
	
	/**
	 * Set when a filter or enhance is applied and cleared by message 8; isFilterProcessing reads
	 * it.
	 */
	private boolean m_isFilterFrocessing = false;//true, if there is filter, which is processing
	/**
	 * True from applyCurrentFrame until message 9; hideFrame does nothing while it is set.
	 */
	private boolean m_isFrameFrocessing = false;
	/**
	 * Guards message 1 so only one replay is queued at a time; message 2 clears it.
	 */
	private boolean m_historyProcessing = false;
	
	private boolean m_createPrevGal = false;
	/**
	 * Written on the handler thread by the CREATE_* cases and polled by the GL thread in
	 * doOperationFromList; volatile makes that write, and the object stored just before it,
	 * visible to the waiting thread.
	 */
	private volatile boolean m_createdQueueEnhComplited = false;

	
	/**
	 * onResume reopens the matching progress dialog from these flags, since onPause dismisses both
	 * dialogs.
	 */
	public boolean showHistoryProcDialog = false;
	public boolean showFrameLoadingDialog = false;
	
	/**
	 * Message codes for building an enhance on the handler thread, kept apart from the small codes
	 * used by the other cases.
	 */
	static final int CREATE_MULTISTICKERQUEUE_ELEMENT = 1215;
	static final int CREATE_COLLAGE_ELEMENT = 1216;
	
	private boolean previewToolbarCreated = false;
	
	/**
	 * Enhance built by a CREATE_* case and picked up, then nulled, by the GL thread in
	 * doOperationFromList.
	 */
	private ITouchManagedEnhance m_createdQueueEnh;
	
	/**
	 * Picture rectangle captured when a frame has loaded (message 4); applyCurrentFrame stores it
	 * as the frame operation's previous picture size.
	 */
	private RectF m_prevPictureRect;
	private OnFinishBuildingImageListener m_finBldListener;
	
	private Bitmap m_previewImg;
	
	private PreviewGallery m_prevGallery;
	
	/**
	 * Created in a field initializer, so the Handler binds to the Looper of the thread that
	 * constructs the view; every case below and every Runnable posted to it runs there.
	 */
	private private_handler m_Handler = new private_handler();
	
	/**
	 * Receives messages from the renderer, which holds this handler as msgSender, and from frame
	 * downloads through setDownloadingInformer, and dispatches on msg.what.
	 */
	private class private_handler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Queues one full replay on the GL thread: the renderer is reset, operations
			// 0..current position are reapplied, and tool state that was still open is restored
			// unless a rule is being applied.
			case 1: // start processing the history
				
				if (!m_historyProcessing) {
				
					m_historyProcessing = true;
					
					queueEvent(new Runnable() {
						@Override
						public void run() {							
							
							m_renderer.setDefaultValues();							
							processActionQueue(editorActionQueue);							
							if (!isApplyingRule) {
								applyUnfinishedActions();
							}							
							m_renderer.canShowFrame = false;
							showHistoryProcDialog = false;
							m_renderer.sendStopProcHistoryMsg();
						}
					});
				}
				break;
			// Replay finished: history flags are cleared, the toolbar follows the outcome of a
			// rule, dialogs close and the view is redrawn.
			case 2: // history processing finished
				
				m_renderer.canShowFrame = false;
				m_renderer.isHistory = false;				
				showHistoryProcDialog = false;
				
				// With a rule, isApplyingRule is cleared here only when the frame loaded without
				// error; after an error, case 13's dialog either retries or clears it on Cancel.
				if (isApplyingRule) {
					if (!m_renderer.frameLoadingError) {						
						PhotoEditorActivity parentActivity = (PhotoEditorActivity) getContext();
						if (m_currentFrame != null) {							
							parentActivity.toolbarsManager.showFramesToolbar();
						} else if (parentActivity.toolbarsManager.getCurrentToolbarID() == IMainToolbarFactory.TOOLBAR_FRAMES) {
							parentActivity.getSupportFragmentManager().popBackStack();
						}
						isApplyingRule = false;
					}					
				}					
				
				// Only a request to the collector after the replay.
				Runtime.getRuntime().gc();
				
				if (m_currentFrame != null) {					
					((PhotoEditorActivity) getContext()).showPhotoeditorFrameHint();															
				}
				requestRender();
				if (procDlg != null) {
					procDlg.dismiss();
				}
				procDlg = null;
				// A frame dialog opened during replay (see the frame case of doOperationFromList)
				// is closed together with the history dialog.
				if (showFrameLoadingDialog) {
					if (frameProcDlg != null) {								
						frameProcDlg.dismiss();
						frameProcDlg = null;
					}
					showFrameLoadingDialog = false;
				}
				m_historyProcessing = false;
				break;
			// Frame loaded: the picture rectangle before positioning is saved for
			// applyCurrentFrame, the dialog closes and the caller of showFrame is told it
			// succeeded.
			case 4: // frame loaded
				
				showFrameLoadingDialog = false;
				
				m_prevPictureRect = new RectF(m_renderer.getLeft(), m_renderer.getTop(), m_renderer.getRight(), m_renderer.getBottom());
				requestRender();
				if (frameProcDlg != null) {
					frameProcDlg.dismiss();
					frameProcDlg = null;
				}
				if (m_frameShowRes != null) {
					m_frameShowRes.successful();
				}
				break;
			case 5:
				requestRender();
				break;
			case 6:
				requestRender();
				break;
			case 7: // picture changed
				requestRender();
				// Only undo and redo close procDlg here; the history replay dialog is closed in
				// case 2.
				if (m_processingUndoOp || m_processingRedoOp) {
					if (procDlg != null) {
						procDlg.dismiss();						
					}
					procDlg = null;					
					m_processingUndoOp = m_processingRedoOp = false;
				}
				break;
			case 8:
				m_isFilterFrocessing = false;
				break;
			// Frame applied: the pending operation gets the picture size after framing and only
			// now enters the queue, so the queue never holds a frame the renderer has not
			// finished.
			case 9: // frame applied
				if (m_pendingFrameOp != null) {
					
					m_pendingFrameOp.setCurPictureSize(new RectF(m_renderer.getLeft(), m_renderer.getTop(), m_renderer.getRight(), m_renderer.getBottom()));
					editorActionQueue.addOperation(m_pendingFrameOp);
					m_pendingFrameOp = null;
				}				
				if (isApplyingRule) {
					PhotoEditorActivity parentActivity = (PhotoEditorActivity) getContext();
					parentActivity.toolbarsManager.showFramesToolbar();
					isApplyingRule = false;
				}
				m_isFrameFrocessing = false;
				m_currentFrame = null;
				// -1 means no frame is on screen.
				frameID = -1;
				requestRender();
				break;
			// m_finBldListener is set by processImage and m_previewImg by PreviewCreator on the GL
			// thread.
			case 10: // preview image ready
				m_finBldListener.onFinishBuilding(m_previewImg);
				break;
			case 11: // preview gallery initialisation
				// The gallery is built on the first such message when the factory asked for one;
				// later messages only refresh it.
				if (m_createPrevGal) {
					if (m_prevGallery == null) {						
						previewToolbarCreated = true;
						m_prevGallery = new PreviewGallery((PhotoEditorActivity) getContext(), PhotoGLSurfaceView.this);
					} else {
						m_prevGallery.update();
					}
				}				
				break;
			// Updates the stored picture size only when the operation at the current position is a
			// frame; a position of -1 is skipped.
			case 12: // refresh the picture size of the current frame operation
				
				int actQueuePos = editorActionQueue.getCurrentPos();
				if (actQueuePos >= 0) {
					if (editorActionQueue.getOperation(actQueuePos) instanceof IActionQueue.IFrameOperation) {
						((IActionQueue.IFrameOperation)editorActionQueue.getOperation(actQueuePos)).setCurPictureSize(new RectF(m_renderer.getLeft(), m_renderer.getTop(), m_renderer.getRight(), m_renderer.getBottom()));
					}
				}
				break;
				
			// Frame download failed: the progress dialog closes and a non-cancelable dialog offers
			// a retry.
			case 13: // frame downloading problem
				
				showFrameLoadingDialog = false;
				
				if (frameProcDlg != null) {
					frameProcDlg.dismiss();
					frameProcDlg = null;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// The error flag is cleared first, because showFrame returns at once while
						// frameLoadingError is set; the same frame and result callback are then
						// shown again.
						m_renderer.frameLoadingError = false;
						showFrame(m_currentFrame, m_frameShowRes);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel reports the failure, drops the frame and ends any rule in
						// progress.
						if (m_frameShowRes != null) {
							m_frameShowRes.errorOccurred();
						}
						m_currentFrame = null;
						dialog.dismiss();
						m_renderer.frameLoadingError = false;
						isApplyingRule = false;
					}
				});
				builder.setMessage("Try again?").setTitle("Frame downloading error");
				builder.setCancelable(false);
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
				break;
				
			case DownloadFrameTask.UPD_FRAME_DOWNLOADING: // frame loading progress
				
				// A missing percent reads as 0; -1 shows only the step name, any other value is
				// appended, as stepName plus " (45%)" for 45.
				int percent = msg.getData().getInt(DownloadFrameTask.KEY_FRAME_DOWNLOADING_PERCENT, 0);
				String stepName = msg.getData().getString(DownloadFrameTask.KEY_FRAME_DOWNLOADING_STEP);
				
				if (frameProcDlg != null) {
					if (percent == -1) {
						frameProcDlg.setMessage(stepName);
					} else {
						frameProcDlg.setMessage(stepName + " (" + percent + "%)");
					}
				}
				break;
				
			// Both cases build the enhance on this thread while the GL thread spins; the field is
			// written before the volatile flag so the waiting thread never sees the flag without
			// the object.
			case CREATE_MULTISTICKERQUEUE_ELEMENT:
				m_createdQueueEnh = new MultiStickers(getContext(), 
														m_stickersColl,
														PhotoGLSurfaceView.this);
				m_createdQueueEnhComplited = true;
				break;
				
			case CREATE_COLLAGE_ELEMENT:
				m_createdQueueEnh = new CollageEnhance(getContext(), m_collagesCollection, 
														PhotoGLSurfaceView.this);
				m_createdQueueEnhComplited = true;
				break;
				
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	/**
	 * Runs on the Timer's thread; cancelling first makes the task fire once, then the applied
	 * filter is committed in the renderer directly.
	 */
	class ApplyFilterTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i("DEBUG", "apply...");
			Log.i("DEBUG", "apply ok");
			m_timer.cancel();
			m_renderer.addAppliedFilter();
		}
		
	}
	
	/**
	 * Wraps one operation for the GL thread; redo passes direct=true so only the next operation is
	 * applied on top of the current image, then isHistory, set by redoOperation, is cleared and a
	 * render requested. A null operation skips all of this, flag reset included.
	 */
	private class OperationCover implements Runnable {
		
		private IOperation m_operation;
		private boolean m_direct;
		
		OperationCover (IOperation op, boolean direct) {
			m_operation = op;
			m_direct = direct;			
		}

		@Override
		public void run() {
			if (m_operation != null) {
				
				doOperationFromList(m_operation, m_direct);							
				
				m_renderer.isHistory = false;
				m_renderer.renderRequest();	
			}
		}
		
	}
	
	/**
	 * JSON keys and values shared by fillActionQueue and actionQueueToJSON; changing one changes
	 * both the import and the export format.
	 */
	protected static final String FLIP_PARAM_ORIENTATION = "orientation";	
	protected static final String FLIP_HORIZ_ORIENTATION = "h";
	protected static final String FLIP_VERT_ORIENTATION = "v";
	
	protected static final String FRAME_ID_PARAM_NAME = "num";
	protected static final String FRAME_ANGLE_PARAM_NAME = "angle";
	protected static final String FRAME_SCALE_PARAM_NAME = "scale";
	protected static final String FRAME_CENTER_PARAM_X = "x";
	protected static final String FRAME_CENTER_PARAM_Y = "y";
	
	protected static final String FRAME_TYPE_PARAM_SQUARE_VAL = "square";
	protected static final String FRAME_TYPE_PARAM_STRETCH_VAL = "stretch";
	
	protected static final String BC_BRIGHTNESS_PARAM_NAME = "value_brightness";
	protected static final String BC_CONTRAST_PARAM_NAME = "value_contrast";
	
	protected static final String SHARPNESS_PARAM_NAME = "value";
	
	protected static final String ROTATION_PARAM_ANGLE = "angle";
	
	/**
	 * Crop borders are stored as fractions of the previous picture's width and height, measured
	 * from its left and top edges.
	 */
	protected static final String CROP_RECT_TOP_BORDER = "y1";
	protected static final String CROP_RECT_BOTTOM_BORDER = "y2";
	protected static final String CROP_RECT_LEFT_BORDER = "x1";	
	protected static final String CROP_RECT_RIGHT_BORDER = "x2";
	
	protected static final String FIELD_NAME_UID = "uid";
	protected static final String FIELD_NAME_HASH = "hash";
	protected static final String FIELD_NAME_PROCESSING = "proc";
	protected static final String PROCESSING_TYPE = "offline";
	protected static final String FIELD_NAME_TOKEN = "token";
	protected static final String FIELD_NAME_TIME = "time";
	protected static final String FIELD_NAME_OPERATIONS = "operations";
	protected static final String OPERATION_FIELD_NAME = "name";		
	protected static final String FRAME_TYPE_PARAM = "type";
	
	protected static final String OPERATION_NAME_BC = "brightness_contrast";
	protected static final String OPERATION_NAME_SHARPNESS = "sharp";
	protected static final String OPERATION_NAME_ROTATION = "rotation";
	protected static final String OPERATION_NAME_FRAME = "frame3";
	protected static final String OPERATION_NAME_FLIP = "flip";
	protected static final String OPERATION_NAME_CROP = "crop";		
	protected static final String OPERATION_NAME_STICKERS = "multysticker";
	protected static final String STICKERS_PARAM_NAME = "appliedStickers";
	
	/**
	 * Tool ID of the frame on screen; -1 when none.
	 */
	public int frameID = -1;
	
	/**
	 * Public and replaced wholesale by applyRule, so outside holders of the old reference keep the
	 * old queue.
	 */
	public IActionQueue editorActionQueue = new ActionQueue();
	/**
	 * -400 lies outside the -180..180 range of atan2 in degrees and marks "no previous angle";
	 * prevDist -1 marks "no previous distance". ACTION_POINTER_UP resets both.
	 */
	int prAngl = -400;
	float prevDist = -1;	
	float oldX1 = -1;
	float oldY1 = -1;
	float oldX2 = -1;
	float oldY2 = -1;
	
	/**
	 * Undo and redo availability, read through isPrevOperation and isNexOperation.
	 */
	private boolean m_isNextOperation = false;
	private boolean m_isPrevOperation = false;
	
	private IPicturesFiltersCollection m_filtersColl;
	private IPictureEnhancesCollections m_enhancesColl;
	private IPicturesFramesCollection m_framesColl;
	private IStickersCollection m_stickersColl;
	/**
	 * Used instead of m_framesColl when the renderer is building a preview; field initializers run
	 * after super(context), so getContext() is already set.
	 */
	private IPicturesFramesCollection m_previeFrames = new PicPreviewFramesCollection(getContext());
	private ICollageDescrCollection m_collagesCollection;
	
	private GLRenderer m_renderer;
	
	/**
	 * True from applyRule until its replay or frame step finishes; while set, frame operations
	 * replay differently and applyUnfinishedActions does nothing.
	 */
	private boolean isApplyingRule = false;

	
		
	/**
	 * Requests an ES 2 context with 8-bit RGBA, a 16-bit depth buffer and no stencil, on a
	 * translucent surface placed on top. msgSender is set before setRenderer starts the GL thread,
	 * so the renderer can post from its first callback; with RENDERMODE_WHEN_DIRTY nothing draws
	 * without requestRender.
	 */
	public PhotoGLSurfaceView(Context context, IResourcesCollectionsFactory resFactory) {
		super(context);
		
		setEGLContextClientVersion(2);
		setZOrderOnTop(true);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);		
		
		m_filtersColl = resFactory.getFilterCollection();
		m_enhancesColl = resFactory.getEnhancesCollections(this);
		m_framesColl = resFactory.getFramesCollection();		
		m_stickersColl = resFactory.getStickersCollection(this);
		m_createPrevGal = resFactory.createPreviewGallery();
		m_collagesCollection = resFactory.getCollagesDescriptionCollection();
		
		m_renderer = new GLRenderer();
		m_renderer.msgSender = m_Handler;
		
		setRenderer(m_renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * Replays 0..current position of the given queue with direct=true, skipping null entries and
	 * stopping at the first frame loading error so later operations are not drawn on a picture
	 * missing its frame. It does not reset the renderer; its callers do. Callers run it on the GL
	 * thread.
	 */
	private void processActionQueue(IActionQueue actQ) {
		if (actQ != null) {
			int pos = actQ.getCurrentPos();
			for (int i = 0; i <= pos; i++) {
				IOperation curOperation = actQ.getOperation(i);			
				if (curOperation != null) {
					doOperationFromList(curOperation, true);
					if (m_renderer.frameLoadingError) {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Resets the renderer and replays editorActionQueue up to its current position; unlike
	 * processActionQueue it does not stop on a frame error. Used when an operation is applied with
	 * direct=false.
	 */
	private void applyHistoryToCurPos() {
		
		m_renderer.setDefaultValues();
		
		int pos = editorActionQueue.getCurrentPos();
		
		Log.i("DEBUG", "history pos="+pos);
		
		for (int i = 0; i <= pos; i++) {
			IOperation curOperation = editorActionQueue.getOperation(i);
			if (curOperation != null) {
				doOperationFromList(curOperation, true);
			}
		}
	}		
	

	/**
	 * Restores tool state that was open before a replay: the previewed filter, the crop frame from
	 * saved borders and the frame being positioned. The casts require the filter to be an
	 * IGLBasePictureFilter and the frame an IGLPicturesFrame.
	 */
	public void applyUnfinishedActions() {			
		
		if (!isApplyingRule) {
			
			if (m_appliedFilter != null) {			
				m_isFilterFrocessing = true;				
				m_renderer.applyFilter((IGLBasePictureFilter) m_appliedFilter);
			}
			if (m_cropRect != null) {			
				m_renderer.cropTool.setTopBorder(m_cropRect.topBorder);
				m_renderer.cropTool.setBottomBorder(m_cropRect.bottomBorder);
				m_renderer.cropTool.setLeftBorder(m_cropRect.leftBorder);
				m_renderer.cropTool.setRightBorder(m_cropRect.rightBorder);
				// Line coordinates are rebuilt only after all four borders are set.
				m_renderer.cropTool.setLinesCoords();
				m_renderer.showCropFrame = true;
			}
			if (m_currentFrame != null) {			
				
				m_renderer.canShowFrame = true;
				IGLPicturesFrame gPicFrame = (IGLPicturesFrame) m_currentFrame;
				m_renderer.addFrame(gPicFrame);				
				frameID = m_currentFrame.getToolID();
			}
		}
	}

	public void setSourceBitmap(Bitmap srcBmp) {
		m_renderer.setBitmap(srcBmp);
	}
		
	/**
	 * fullHide is called on the gallery; the view itself keeps its reference.
	 */
	public void onDestroy() {
		if (m_prevGallery != null) {
			m_prevGallery.fullHide();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (m_prevGallery != null) {
			m_prevGallery.fullHide();
			m_prevGallery = null;
		}
		super.finalize();
	}
	
	/**
	 * Saves the crop borders before the GL context pauses, drops an uncommitted filter preview and
	 * closes both dialogs; showHistoryProcDialog and showFrameLoadingDialog stay set so onResume
	 * can reopen them.
	 */
	@Override
	public void onPause()	{
		
		if (m_renderer.showCropFrame) {
			if (m_cropRect == null) {
				m_cropRect = new CropRect();
			}
			m_cropRect.topBorder = m_renderer.cropTool.m_topBorder;
			m_cropRect.bottomBorder = m_renderer.cropTool.m_bottomBorder;
			m_cropRect.leftBorder = m_renderer.cropTool.m_leftBorder;
			m_cropRect.rightBorder = m_renderer.cropTool.m_rightBorder;			
		}
		
		discardFilter();		
		
		if (procDlg != null) {
			procDlg.dismiss();
		}
		procDlg = null;
		if (frameProcDlg != null) {
			frameProcDlg.dismiss();
		}
		frameProcDlg = null;
		
		if (m_prevGallery != null) {
			if (m_prevGallery.getState() == PreviewGallery.STATE_PROCESSING) {
				m_prevGallery.pauseProcessing();
			}
		}
		
		super.onPause();
	}
	
	/**
	 * Reopens dialogs from the saved flags, the history dialog taking precedence: a pending frame
	 * dialog is dropped when both are set. A visible crop frame with saved borders marks the
	 * renderer as in history.
	 */
	@Override
	public void onResume()
	{
		if (showHistoryProcDialog) {
			procDlg = ProgressDialog.show(getContext(), "", "Processing image...", true, false);
		}		
		if (showFrameLoadingDialog) {
			if (showHistoryProcDialog) {
				showFrameLoadingDialog = false;
			} else {
				frameProcDlg = ProgressDialog.show(getContext(), "", "", true, false);
			}
		}
		
		Log.i("DEBUG", "gl resume a");
		if (m_renderer.showCropFrame) {

			if (m_cropRect != null) {
				m_renderer.isHistory = true;
				Log.i("DEBUG", "gl resume b");
			}
		}
		
		super.onResume();
		
		if (m_prevGallery != null) {
			// A paused gallery resumes its work; otherwise it refreshes.
			if (m_prevGallery.getState() == PreviewGallery.STATE_IS_PAUSED) {
				m_prevGallery.continueProcessing();
			} else {
				m_prevGallery.update();
			}			
		}
				
	}
	
	/**
	 * A visible crop frame is laid out again for the new configuration by calling showCropFrame a
	 * second time.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		if (m_renderer.showCropFrame) {
			m_renderer.showCropFrame();
			requestRender();
		}
	}
	
	/**
	 * Blocks the calling thread, polling every 50 ms, until the renderer's savePicture flag reads
	 * false, then returns resultImage; an interrupt is printed and the wait continues.
	 */
	public Bitmap getResultImage() {
		m_renderer.savePicture = true;
		requestRender();
		
		while (m_renderer.savePicture)
		{
			try {
				Thread.currentThread().sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return m_renderer.resultImage;
	}
	
	

	/**
	 * Only the renderer's view state changes; nothing enters the queue until applyRotation.
	 */
	@Override
	public void rotataPictureClockwise() {
		
		m_renderer.rotate(270);
		m_isRotationChanged = true;
		requestRender();
	}

	@Override
	public void rotatePictureAnticlockwise() {

		m_renderer.rotate(90);
		m_isRotationChanged = true;
		requestRender();
	}

	@Override
	public void vFlipPicture() {
		
		m_renderer.vFlip();
		m_isRotationChanged = true;
		requestRender();
	}

	@Override
	public void hFlipPicture() {
		
		m_renderer.hFlip();
		m_isRotationChanged = true;
		requestRender();
	}

	/**
	 * While a touch-managed filter is previewed every event goes to it with the view height;
	 * otherwise events drive the crop frame and the frame being positioned. Always returns true,
	 * so the view keeps the whole gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		if (m_isAppliedFilter && m_appliedFilter instanceof ITouchManagedEnhance) {
			
			((ITouchManagedEnhance) m_appliedFilter).setMouseParams(e, getHeight());
			
		} else {
		
			float x = e.getX();
	        float y = e.getY();
	        
	        switch (e.getActionMasked()) {
	            
	        	case MotionEvent.ACTION_MOVE: 
	        		        	        	
	        		if (m_renderer.showCropFrame) {
	        			// Screen y grows downward and GL y upward, so y is flipped against the
	        			// view height.
	        			m_renderer.cropTool.setBorders(x, getHeight() - y);
	        			requestRender();
	        		}
	            	
	            	if ((e.getPointerCount() == 2) && (m_currentFrame != null)) {
	            		// Angle of the line between the two pointers: from a previous 10 degrees
	            		// to 15, the frame rotates by 5. The first move only records the angle.
	            		int degrees = (int) Math.toDegrees((Math.atan2((e.getY(0) - e.getY(1)), (e.getX(0) - e.getX(1)))));
	                    
	                    if (prAngl == -400) {	
	                         prAngl = degrees;
	                         break;
	                    }
	                    if (prAngl == degrees) {
	                    	// An unchanged integer angle ends the move here, so scaling below is
	                    	// checked only on moves that also change the angle.
	                    	break;
	                    }

	                    int da = degrees - prAngl;
	                    
	                    m_renderer.rotate(da);
	                    
	                    prAngl = degrees;
	                    
	                    float dist = FloatMath.sqrt((e.getX(0) - e.getX(1))*(e.getX(0) - e.getX(1)) + (e.getY(0) - e.getY(1))*(e.getY(0) - e.getY(1)));
	                    if (prevDist < 0) {
	                    	prevDist = dist;
	                    } else {
	                    	
	                    	// Scale changes in steps: only a change of more than 20 pixels counts,
	                    	// as 100 to 125 calls incFrameScale once and stores 125.
	                    	if (Math.abs(prevDist - dist) > 20) {
	                    		if (prevDist > dist) {
	                    			m_renderer.decFrameScale();
	                    		} else {
	                    			m_renderer.incFrameScale();
	                    		}	
	                    		prevDist = dist;	                    		
	                    	}
	                    }
	            	}
	            	
	            	if ((e.getPointerCount() == 1) && (m_currentFrame != null)) {

	            		// dy is reversed for GL's upward y axis.
	            		float dx = x - m_PreviousX;
	            		float dy = m_PreviousY - y;
	            		
	            		// Zero marks "no previous point", set on ACTION_UP, so the first move
	            		// after a touch only records its position.
	            		if (m_PreviousX != 0 && m_PreviousY != 0) {
	            			m_renderer.moveFrame(dx, dy);
	            		}
	            		
	            		m_PreviousX = x;
	            		m_PreviousY = y;
	            	}
	            	requestRender();
	                break;
	            case MotionEvent.ACTION_DOWN:
	            	
	            	if (m_renderer.showCropFrame) {
	            		m_renderer.cropTool.beginDrag(x, getHeight() - y);
	            	}
	                
	                break;
	               
	            case MotionEvent.ACTION_UP:
	            	 m_renderer.cropTool.stopDrag();
	            	 m_PreviousX = 0;
	            	 m_PreviousY = 0;
	            	 break;
	            case MotionEvent.ACTION_POINTER_UP:
	            	prevDist = -1;
	            	prAngl = -400;
	            	Log.d("TOUCH", "POINTER_UP");
	            	break;
	            default:
	            	break;
	    	}		        
		}        
        return true;
	}
	
	/**
	 * Ignored during replay or while a frame error is pending. The result callback is kept for
	 * messages 4 and 13, downloads report progress to the handler, and the frame is attached on
	 * the GL thread; frameID is set at once.
	 */
	@Override
	public void showFrame(IPicturesFrame picturesFrame, OnFrameShownResult res) {		
		
		if ((m_renderer.isHistory) || m_renderer.frameLoadingError) {
			return;
		} else {
			m_frameShowRes = res;
			// The history dialog already covers the screen, so no second dialog opens.
			if (!showHistoryProcDialog) {
				frameProcDlg = ProgressDialog.show(getContext(), "", "", true, false);
				showFrameLoadingDialog = true;
			}
		}
		
		m_currentFrame = picturesFrame;
		m_currentFrame.setDownloadingInformer(m_Handler);
		
		queueEvent (new Runnable() {
			@Override
			public void run() {
				IGLPicturesFrame gPicFrame = (IGLPicturesFrame) m_currentFrame;
				m_renderer.addFrame(gPicFrame);
			}
		});		
		
		frameID = picturesFrame.getToolID();
	}
	
	/**
	 * Dismisses showing dialogs but keeps the references and flags.
	 */
	public void dismissDialogs() {
		if (procDlg != null && procDlg.isShowing()) {
			procDlg.dismiss();
		}
		if (frameProcDlg != null && frameProcDlg.isShowing()) {
			frameProcDlg.dismiss();
		}
	}
	
	/**
	 * Does nothing while a frame is being applied; otherwise drops the frame from the renderer and
	 * clears frame state.
	 */
	@Override
	public void hideFrame() {
		if (!m_isFrameFrocessing) {
			m_renderer.applyFrame = false;
			m_renderer.deleteFrame();
			m_currentFrame = null;
			frameID = -1;
			requestRender();
		}		
	}
	
	@Override
	public IPicturesFiltersCollection getFiltersCollection() {				
		return m_filtersColl;

	}

	@Override
	public IPicturesFramesCollection getFramesCollections() {
		return m_framesColl;
	}

	@Override
	public IPictureEnhancesCollections getEnhancesCollections() {		
		return m_enhancesColl;
	}
	
	@Override
	public IStickersCollection getStickersCollections() {
		return m_stickersColl;
	}
	
	/**
	 * During replay the enhance is also recorded through applyFilterWithDelay; the call then goes
	 * on to apply and render it as usual.
	 */
	@Override
	public void applyEnhance(IPictureEnhance enhance) {		
		if (m_renderer.isHistory) {
			applyFilterWithDelay(enhance);
		}
		m_isFilterFrocessing = true;
		m_isAppliedFilter = true;
		m_appliedFilter = enhance;
		m_renderer.applyEnhance((IGLBasePictureFilter) m_appliedFilter);
		requestRender();
	}

	@Override
	public synchronized void applyFilter(IPicturesFilter filter) {
		if (m_renderer.isHistory) {
			applyFilterWithDelay(filter);
		}
		m_isFilterFrocessing = true;
		m_isAppliedFilter = true;
		m_appliedFilter = filter;
		m_renderer.applyFilter((IGLBasePictureFilter) m_appliedFilter);
		requestRender();
	}
	
	/**
	 * Records a filter as previewed without rendering it; applyUnfinishedActions applies it after
	 * replay.
	 */
	@Override
	public void applyFilterWithDelay(IPicturesFilter filter) {
		m_isAppliedFilter = true;
		m_appliedFilter = filter;
	}

	/**
	 * Only acts while a preview is active; the renderer discards it on the GL thread.
	 */
	@Override
	public void discardFilter() {
		
		if (m_isAppliedFilter) {
			m_isAppliedFilter = false;
			m_appliedFilter = null;
			queueEvent (new Runnable() {
				@Override
				public void run() {
					m_renderer.discardFilter();					
				}
			});	
			requestRender();
		}
	}

	/**
	 * Commits the previewed filter: MultiStickers become a type 7 operation, other enhances type 6
	 * and plain filters type 4. The operation enters the queue at once, and the renderer commits
	 * the image later on the GL thread.
	 */
	@Override
	public void addAppliedFilterToChain() {
		
		m_isPrevOperation = true;
		m_isNextOperation = false;
		
		m_isAppliedFilter = false;
		
		IFilterOperation op;
		Runnable command;		
		
		if (m_appliedFilter instanceof IPictureEnhance) {
			if (m_appliedFilter instanceof MultiStickers) {
				op = (IFilterOperation) editorActionQueue.createOperation(7);
			} else {
				op = (IFilterOperation) editorActionQueue.createOperation(6);
			}
			if (m_appliedFilter instanceof IFocusableEnhance) {				
				((IFocusableEnhance) m_appliedFilter).forbidDrawingFocus();
				command = new ApplyFocusableEnhanceCommand();
			} else {
				command = new ApplyFilterCommand();
			}
		} else {
			op = (IFilterOperation) editorActionQueue.createOperation(4);
			command = new ApplyFilterCommand();
		}
		
		// ID, name and options are read before m_appliedFilter is nulled below.
		op.setFilterID(m_appliedFilter.getToolID());
		op.setFilterName(m_appliedFilter.getFilterName());
		op.setFilterOptionStr(m_appliedFilter.getFilterOptions());
		editorActionQueue.addOperation(op);						
		
		m_appliedFilter = null;
		
		queueEvent(command);
	}
	
	/**
	 * Commits the renderer's applied filter and asks for a redraw.
	 */
	private class ApplyFilterCommand implements Runnable {	
		@Override
		public void run() {
			
			m_renderer.addAppliedFilter();
			m_renderer.renderRequest();
		}
	}
	
	/**
	 * Draws one frame first, then commits like ApplyFilterCommand.
	 */
	private class ApplyFocusableEnhanceCommand implements Runnable {
		@Override
		public void run() {
			m_renderer.onDrawFrame(null);
			m_renderer.addAppliedFilter();
			m_renderer.renderRequest();
		}
	}

	@Override
	public synchronized boolean isFilterProcessing() {
		
		return m_isFilterFrocessing;
	}

	@Override
	public void showSourcePicture() {
		
		m_renderer.showSrcPic();
		requestRender();
	}

	/**
	 * Only acts when hidden; hideCropFrame also forgets saved borders, so a frame hidden by the
	 * user is not restored after a pause.
	 */
	@Override
	public void showCropFrame() {
		
		if (!m_renderer.showCropFrame) {			
			m_renderer.showCropFrame();
			requestRender();
		}
	}

	@Override
	public void hideCropFrame() {	
		
		if (m_renderer.showCropFrame) {
			m_renderer.showCropFrame = false;
			m_cropRect = null;
			requestRender();
		}
	}

	/**
	 * Records the crop tool's current borders as a type 3 operation, then crops and hides the crop
	 * frame on the GL thread.
	 */
	@Override
	public void cropPicture() {
		
		if (m_renderer.showCropFrame) {
			
			m_isPrevOperation = true;
			m_isNextOperation = false;
			
			ICropPicture.CropRect cropRect = getCropRect();
			ICropOperation cropOpertion = (ICropOperation) editorActionQueue.createOperation(3);
			cropOpertion.setCurCropRect(cropRect);
			
			editorActionQueue.addOperation(cropOpertion);
			m_cropRect = null;
			
			queueEvent(new Runnable() {
				@Override
				public void run() {
					
					m_renderer.crop();
					m_renderer.isHistory = false;
					m_renderer.renderRequest();
					hideCropFrame();
				}
			});
		}
	}

	@Override
	public void setCornerIcon(Bitmap icon) {
			
		m_renderer.cropTool.setIcon(icon);		
		if (m_renderer.showCropFrame) {
			requestRender();
		}		
	}

	/**
	 * Each framing setter hides the frame, sets the mode (0 free, 1 to 5 the fixed ratios in
	 * method order) and shows it again, because showCropFrame acts only on a hidden frame.
	 */
	@Override
	public void setSquareFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(1);
		showCropFrame();		
	}
	
	@Override
	public void set3x4RectangleFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(2);
		showCropFrame();
	}

	@Override
	public void set9x16RectangleFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(3);
		showCropFrame();
	}

	@Override
	public void set4x3RectangleFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(4);
		showCropFrame();
	}

	@Override
	public void set16x9RectangleFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(5);
		showCropFrame();
	}

	@Override
	public void setFreeFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(0);
		showCropFrame();
	}

	@Override
	public boolean isAppliedFilter() {
		return m_isAppliedFilter;
	}
	
	/**
	 * Applies one queued operation to the renderer. direct=true applies it on top of the current
	 * image; with direct=false, crops, filters, frames, enhances and stickers rebuild the picture
	 * with applyHistoryToCurPos, while rotations use the opposite angle sign and flips act the
	 * same either way.
	 */
	protected void doOperationFromList(IOperation operation, boolean direct) {
		
		Log.i("DEBUG", "operation:"+operation.toString());
		
		switch (operation.getType()) {
		case 0: // rotation
			// applyRotation stores -totalAngle, so a direct replay of a stored -90 rotates by 90.
			m_renderer.rotate((direct ? -1 : 1) * ((IRotationOperation) operation).getAngle());
			m_renderer.applyRotation();			
			break;
		case 1: // vertical flip
			m_renderer.vFlip();
			m_renderer.applyRotation();
			break;
		case 2: // horizontal flip
			m_renderer.hFlip();
			m_renderer.applyRotation();
			break;
		case 3: // crop
			// Borders come from the stored rectangle in the renderer's current coordinates.
			if (direct) {
				CropRect rect = ((ICropOperation) operation).getCurCropRect();
				m_renderer.cropTool.setTopBorder(rect.topBorder);
				m_renderer.cropTool.setBottomBorder(rect.bottomBorder);
				m_renderer.cropTool.setLeftBorder(rect.leftBorder);
				m_renderer.cropTool.setRightBorder(rect.rightBorder);
				m_renderer.crop();
			} else {
				applyHistoryToCurPos();
			}
			break;
		case 4: // filter
			IFilterOperation op = (IFilterOperation) operation;
			// Filters are found by name, their options replaced by the stored ones, then rendered
			// and committed at once.
			IPicturesFilter filter = m_filtersColl.getFilterByName(op.getFilterName());
			
			Log.i("SAVING_PREVIEW filter op 1", ""+Thread.currentThread().getId());
			
			if (direct) {
				filter.setFilterOptions(op.getFilterOptionStr());
				m_renderer.applyFilter((IGLBasePictureFilter) filter);				
				m_renderer.renderCurentFilter();
				m_renderer.addAppliedFilter();
			} else {
				applyHistoryToCurPos();
			}
			break;
		case 5: // frame
			
			IFrameOperation frmop = (IFrameOperation) operation;
			IPicturesFrame frame;
			
			if (direct) {
				// A preview replay takes frames from the preview collection.
				if (m_renderer.makingPreview) {
					frame = m_previeFrames.getFrameByID(frmop.getFrameID());
				} else{
					frame = m_framesColl.getFrameByID(frmop.getFrameID());
				}
				
				m_currentFrame = frame;
				IGLPicturesFrame gPicFrame = (IGLPicturesFrame) m_currentFrame;
				
				if (isApplyingRule) {
					m_renderer.isHistory = false;					
				}
				
				// Dialog work must run on the handler thread: the history dialog is swapped for a
				// frame dialog while the frame downloads.
				m_Handler.post(new Runnable() {
					@Override
					public void run() {
						
						if (m_currentFrame != null) {
							m_currentFrame.setDownloadingInformer(m_Handler);
						}
						
						if (showHistoryProcDialog) {
							showHistoryProcDialog = false;
							if (procDlg != null) {								
								procDlg.dismiss();														
							}
							procDlg = null;
							frameProcDlg = ProgressDialog.show(getContext(), "", "", true, false);
							showFrameLoadingDialog = true;
						}						
					}
				});
				
				m_renderer.addFrame(gPicFrame);
				if (!m_renderer.frameLoadingError) {
					frameID = frame.getToolID();
					// In a rule the queue's last operation is deleted and the frame stays on
					// screen for positioning; otherwise the stored angle, scale and offset are set
					// and the frame is baked in.
					if (isApplyingRule) {
						editorActionQueue.delLastOperation();
					} else {								
						m_renderer.pictureInFrameAngle = frmop.getAngle();
						m_renderer.pictureInFrameScale = frmop.getScale();
						m_renderer.pictureInFrameOffsetX = frmop.getPictureOffset().x;
						m_renderer.pictureInFrameOffsetY = frmop.getPictureOffset().y;
						m_renderer.applyFrame = true;
						
						m_renderer.applyFrame();
						
						m_currentFrame = null;
						frameID = -1;
					}
				}
			} else {				
				applyHistoryToCurPos();								
			}			
			break;
			
		case 6: // enhance
			
			IEnhanceOperation eop = (IEnhanceOperation) operation;
			IPictureEnhance enh = null;
			
			// A collage enhance is built on the handler thread through CREATE_COLLAGE_ELEMENT; the
			// flag is cleared before sending so an old value cannot end the wait early.
			if (eop.getFilterName().equals("collages")) {
					if (direct) {
						
						m_createdQueueEnhComplited = false;
						m_Handler.sendEmptyMessage(CREATE_COLLAGE_ELEMENT);
						while (!m_createdQueueEnhComplited) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}					
						enh = m_createdQueueEnh;
						m_createdQueueEnh = null;
						
						m_createdQueueEnhComplited = false;
					}
				
			} else {
				enh = m_enhancesColl.getFilterByName(eop.getFilterName());
			}			
			
			if (direct) {
				// makingCollage is set for every direct enhance, but only collages wait for the
				// renderer to clear it, re-rendering every 50 ms.
				m_renderer.makingCollage = true;
				enh.setFilterOptions(eop.getFilterOptionStr());
				m_renderer.applyEnhance((IGLBasePictureFilter) enh);
				m_renderer.renderCurentFilter();
				if (eop.getFilterName().equals("collages")) {
					Log.i("DEBUG", "waiting");
					while (m_renderer.makingCollage) {
						try {
							Thread.sleep(50);
							m_renderer.renderCurentFilter();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}								
					}
					Log.i("DEBUG", "gotcha!");
				}
				m_renderer.addAppliedFilter();
			} else {
				applyHistoryToCurPos();
			}
			break;
			
		case 7: // stickers
			
			if (direct) {
				
				// The sticker enhance is built on the handler thread; the GL thread waits for it
				// and clears the flag after use.
				m_Handler.sendEmptyMessage(CREATE_MULTISTICKERQUEUE_ELEMENT);
				IStickerOperation sop = (IStickerOperation) operation;
				
				while (!m_createdQueueEnhComplited) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
				
				m_createdQueueEnh.setFilterOptions(sop.getFilterOptionStr());
				m_renderer.applyFilter((IGLBasePictureFilter) m_createdQueueEnh);
				m_renderer.renderCurentFilter();
				m_renderer.addAppliedFilter();
				m_createdQueueEnh = null;
				m_createdQueueEnhComplited = false;
			} else {
				applyHistoryToCurPos();
			}
			break;	
			
		default:
			break;		
		}
	}

	/**
	 * Replays everything up to one step before the current position on the GL thread: from
	 * position 2, position becomes 1 and operations 0 and 1 are reapplied. Undo stays available
	 * only if the position was above 0 before this call. Message 7 closes the dialog.
	 */
	@Override
	public void undoOperation() {
		
		if (editorActionQueue.getCurrentPos() > 0) {				
			m_isPrevOperation = true;
		} else {
			m_isPrevOperation = false;
		}
		
		m_isNextOperation = true;
		
		m_processingUndoOp = true;

		
		procDlg = ProgressDialog.show(getContext(), "", "Processing...", true, true);
		
		queueEvent(new Runnable() {
			@Override
			public void run() {
				
				m_renderer.isHistory = true;
				
				IOperation operation;
				m_renderer.setDefaultValues();
				int pos = editorActionQueue.getCurrentPos();
				if (pos >= 0) {
					pos--;
					editorActionQueue.setCurrentPos(pos);
				}			
				for (int i = 0; i <= pos; i++) {
					operation = editorActionQueue.getOperation(i);
					if (operation != null) {
						doOperationFromList(operation, true);
					}
				}
				m_renderer.isHistory = false;
				m_renderer.renderRequest();
			}
		});
	}

	/**
	 * Applies only the next operation on the current image. Redo stays available when the current
	 * position is below count - 2: with 5 operations at position 2, one more remains after this
	 * redo.
	 */
	@Override
	public void redoOperation() {
		
		m_renderer.isHistory = true;
		m_processingRedoOp = true;
		
		m_isPrevOperation = true;
		
		if (editorActionQueue.getCurrentPos() < editorActionQueue.getOperationsCount() - 2) {
			m_isNextOperation = true;
		} else {
			m_isNextOperation = false;
		}

		procDlg = ProgressDialog.show(getContext(), "", "Processing...", true, true);
		
		IOperation nextOperation = editorActionQueue.getNextOperation();
		queueEvent(new OperationCover(nextOperation, true));
	}
	
	@Override
	public boolean isNexOperation() {
		return m_isNextOperation;
	}

	@Override
	public boolean isPrevOperation() {
		return m_isPrevOperation;
	}
	
	@Override
	public IPicturesFrame getCurrentFrame() {
		return m_currentFrame;
	}	
	
	/**
	 * Only sets flags; the replay that reads them runs in message 1.
	 */
	public void applyAllHistory() {
		m_renderer.isHistory = true;
		showHistoryProcDialog = true;
	}
	
	@Override
	public void setCropRect(CropRect rect) {
		m_cropRect = rect;
	}
	
	/**
	 * Also replaces m_cropRect with the tool's live borders.
	 */
	@Override
	public CropRect getCropRect() {
		m_cropRect = new CropRect();
		m_cropRect.topBorder = m_renderer.cropTool.m_topBorder;
		m_cropRect.bottomBorder = m_renderer.cropTool.m_bottomBorder;
		m_cropRect.leftBorder = m_renderer.cropTool.m_leftBorder;
		m_cropRect.rightBorder = m_renderer.cropTool.m_rightBorder;
		return m_cropRect;
	}
	
	/**
	 * Built by applyCurrentFrame and added to the queue in message 9.
	 */
	IFrameOperation m_pendingFrameOp;
	private IPictureRenderer.OnFrameShownResult m_frameShowRes;

	@Override
	public void repaint() {
		requestRender();		
	}

	/**
	 * Needs a frame on screen; m_currentFrame is read without a null check. The operation stores
	 * the positioning state and a type set to the inverse of isScalable, then the renderer applies
	 * the frame on the GL thread.
	 */
	@Override
	public void applyCurrentFrame() {
		
		m_isPrevOperation = true;
		m_isNextOperation = false;
		
		m_isFrameFrocessing = true;
		m_pendingFrameOp = (IFrameOperation) editorActionQueue.createOperation(5);		
		m_pendingFrameOp.setFrameID(m_currentFrame.getToolID());		
		m_pendingFrameOp.setAngle(m_renderer.pictureInFrameAngle);
		m_pendingFrameOp.setScale(m_renderer.pictureInFrameScale);
		m_pendingFrameOp.setPictureOffset(new PointF(m_renderer.pictureInFrameOffsetX, m_renderer.pictureInFrameOffsetY));
		m_pendingFrameOp.setPrevPictureSize(m_prevPictureRect);		
		m_pendingFrameOp.setFrameType(! m_currentFrame.isScalable());
		
		queueEvent(new Runnable() {
			@Override
			public void run() {				
				m_renderer.applyFrame = true;
				m_renderer.applyFrame();
			}
		});
	}		
	
	/**
	 * Records the rotation with its angle negated, then a horizontal and a vertical flip if set;
	 * replay applies them in that list order.
	 */
	@Override
	public void applyRotation() {	
		
		m_isPrevOperation = true;
		m_isNextOperation = false;

		m_isRotationChanged = false;
		
		IRotationOperation op;
		op = (IRotationOperation) editorActionQueue.createOperation(0);
		op.setAngle(-m_renderer.totalAngle);
		editorActionQueue.addOperation(op);
		
		if(m_renderer.isHorizFlipped) {
			IHorizFlipOperation hf_op;
			hf_op = (IHorizFlipOperation) editorActionQueue.createOperation(2);
			editorActionQueue.addOperation(hf_op);
		} 
		
		if (m_renderer.isVertFlipped) {
			IVertFlipOperation vf_op;
			vf_op = (IVertFlipOperation) editorActionQueue.createOperation(1);
			editorActionQueue.addOperation(vf_op);
		}
		
		queueEvent(new Runnable() {
			@Override
			public void run() {					

				m_renderer.applyRotation();
				m_renderer.renderRequest();
			}
		});
	}
	
	@Override
	public boolean isRitationChanged() {
		return m_isRotationChanged;
	}
	
	@Override
	public void discardRotation() {
		m_isRotationChanged = false;
		m_renderer.discardRotation();
		requestRender();
	}
			
	/**
	 * Rounds to the given decimals: round(0.123456f, 4) gives 0.1235.
	 */
	protected static float round(float value, int scale) {
        return (float) Math.round(value * Math.pow(10, scale)) / (float) Math.pow(10, scale);
    }
	
	/**
	 * Appends operations parsed from a JSON array. Crops are mapped back from fractions into GL
	 * units against prevRect, which starts as the full picture, 2 wide and 2/ratio high: with a
	 * 400x200 texture, x from -1 to 1 and y from -0.5 to 0.5.
	 */
	protected void fillActionQueue(IActionQueue q, JSONArray actionArray) throws JSONException {
		JSONObject operation;
		ICropPicture.CropRect prevRect = new ICropPicture.CropRect();		
		float pictureRatio = (float)m_renderer.texW / (float)m_renderer.texH;		
		prevRect.bottomBorder = -1 / pictureRatio;
		prevRect.leftBorder = -1;
		prevRect.rightBorder = 1;
		prevRect.topBorder = 1 / pictureRatio;
		
		for (int i = 0; i < actionArray.length(); i++) {
			operation = actionArray.getJSONObject(i);
			String operName = operation.getString(OPERATION_FIELD_NAME);
			
			if (operName.equals(OPERATION_NAME_CROP)) {
				
				IActionQueue.ICropOperation cropOp = (IActionQueue.ICropOperation)q.createOperation(3);
				ICropPicture.CropRect rect = new ICropPicture.CropRect();
                // sqrt of a square gives the absolute width and height.
                float w =  FloatMath.sqrt((prevRect.rightBorder - prevRect.leftBorder)*(prevRect.rightBorder - prevRect.leftBorder));
	            float h =  FloatMath.sqrt((prevRect.topBorder - prevRect.bottomBorder)*(prevRect.topBorder - prevRect.bottomBorder));
	                
	            float X0 = prevRect.leftBorder;
	            float Y0 = prevRect.topBorder;

	            // With that picture, x1 0.25 and x2 0.75 give left -0.5 and right 0.5; y1 0.25 and
	            // y2 0.75 give top 0.25 and bottom -0.25.
	            rect.bottomBorder = Y0 - Float.parseFloat(operation.getString(CROP_RECT_BOTTOM_BORDER))*h;
	            rect.topBorder = Y0 - Float.parseFloat(operation.getString(CROP_RECT_TOP_BORDER))*h;
	            rect.leftBorder = Float.parseFloat(operation.getString(CROP_RECT_LEFT_BORDER))*w + X0;
	            rect.rightBorder = Float.parseFloat(operation.getString(CROP_RECT_RIGHT_BORDER))*w + X0;
	            
	            cropOp.setCurCropRect(rect);
	            // The next crop is measured against this rectangle, in the same coordinates.
	            prevRect=rect;
	            
	            q.addOperation(cropOp);
	            
			} else if (operName.equals(OPERATION_NAME_FLIP)) {
				
				String flipType = operation.getString(FLIP_PARAM_ORIENTATION);
				if (flipType.equals(FLIP_HORIZ_ORIENTATION)) {					
					IActionQueue.IHorizFlipOperation hFlipOp = (IActionQueue.IHorizFlipOperation)q.createOperation(2);
	                q.addOperation(hFlipOp);
				} else {					
					IActionQueue.IVertFlipOperation vFlipOp = (IActionQueue.IVertFlipOperation)q.createOperation(1);
	                q.addOperation(vFlipOp);
				}
				
			} else if (operName.equals(OPERATION_NAME_ROTATION)) {
				IActionQueue.IRotationOperation rotationOp = (IActionQueue.IRotationOperation)q.createOperation(0);				
				// The angle is folded when above 180, the reverse of actionQueueToJSON: JSON "270"
				// becomes -90 and JSON "90" stays 90.
				float angle = Float.parseFloat(operation.getString(ROTATION_PARAM_ANGLE));
				if (angle > 180) {
					angle -= 360;
				}
				rotationOp.setAngle(angle);				
				q.addOperation(rotationOp);
			} else if (operName.equals(OPERATION_NAME_FRAME)) {
				
				int frameID = Integer.parseInt(operation.getString(FRAME_ID_PARAM_NAME));
				// Angles are stored negated, the reverse of export.
				float angle = -Float.parseFloat(operation.getString(FRAME_ANGLE_PARAM_NAME));
				float scale = Float.parseFloat(operation.getString(FRAME_SCALE_PARAM_NAME));
				float centerX = Float.parseFloat(operation.getString(FRAME_CENTER_PARAM_X));
				float centerY = Float.parseFloat(operation.getString(FRAME_CENTER_PARAM_Y));
				String frameType = operation.getString(FRAME_TYPE_PARAM);
				
				IActionQueue.IFrameOperation frmOper = (IActionQueue.IFrameOperation)q.createOperation(5);
				frmOper.setFrameID(frameID);
				frmOper.setAngle(angle);				
				frmOper.setScale(scale);
				if (frameType.equals(FRAME_TYPE_PARAM_SQUARE_VAL)) {
					frmOper.setFrameType(true);
				} else {
					frmOper.setFrameType(false);
				}
				
				float w = prevRect.rightBorder - prevRect.leftBorder;
				float h = prevRect.topBorder - prevRect.bottomBorder;
				
				float ratio = w/h;
				
				float frameCenterX = (prevRect.rightBorder + prevRect.leftBorder)/2;
				float frameCenterY = (prevRect.topBorder + prevRect.bottomBorder)/2;
				
				float frameW, frameH;
				// these frames are square
				if (frameID == 3 || frameID == 8 || frameID == 9 || frameID == 10 || frameID == 11 || frameID == 13 || frameID == 14) {					
					if (ratio > 1) {
						frameW = h;
						frameH = h;
					} else {
						frameW = w;
						frameH = w;
					}
				} else {						
					frameW = w;
					frameH = h;					
				}
									
				// Reduces to centerX*frameW - frameW/2, with offsetY frameH/2 - centerY*frameH; a
				// centre of 0.5, 0.5 gives zero offsets.
				float offsetX = centerX*frameW - frameCenterX + (frameCenterX - frameW/2);
				float offsetY = -frameH*centerY - (frameCenterY - frameH/2) +  (prevRect.topBorder + prevRect.bottomBorder)/2;
				
				frmOper.setPictureOffset(new PointF(offsetX, offsetY));
				frmOper.setPrevPictureSize(new RectF(prevRect.leftBorder, prevRect.topBorder, prevRect.rightBorder, prevRect.bottomBorder));
				// The frame's rectangle, so that actionQueueToJSON gives back this operation's centre.
				frmOper.setCurPictureSize(new RectF(frameCenterX - frameW/2, frameCenterY + frameH/2, frameCenterX + frameW/2, frameCenterY - frameH/2));
				q.addOperation(frmOper);
			} else if (operName.equals(OPERATION_NAME_BC)) {
				// Brightness/contrast and sharpness options are always parsed as integers.
				IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) q.createOperation(6);
				eop.setFilterName(operName);
				Pair[] params = new Pair[2];
				params[0] = new Pair<String, Integer>(BC_BRIGHTNESS_PARAM_NAME, Integer.parseInt(operation.getString(BC_BRIGHTNESS_PARAM_NAME)));
				params[1] = new Pair<String, Integer>(BC_CONTRAST_PARAM_NAME, Integer.parseInt(operation.getString(BC_CONTRAST_PARAM_NAME)));
				eop.setFilterOptionStr(params);
				q.addOperation(eop);
			} else if (operName.equals(OPERATION_NAME_SHARPNESS)) {
				IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) q.createOperation(6);
				eop.setFilterName(operName);
				Pair[] params = new Pair[1];
				params[0] = new Pair<String, Integer>(SHARPNESS_PARAM_NAME, Integer.parseInt(operation.getString(SHARPNESS_PARAM_NAME)));
				eop.setFilterOptionStr(params);
				q.addOperation(eop);
			} else if (operName.equals(OPERATION_NAME_STICKERS)) {
				IActionQueue.IStickerOperation sop = (IActionQueue.IStickerOperation) q.createOperation(7);
				sop.setFilterName(operName);
				// The sticker class is inner to the enhance, so an enhance made here owns them.
				MultiStickers owner = new MultiStickers(getContext(), m_stickersColl, this);
				JSONArray stickers = operation.getJSONArray(STICKERS_PARAM_NAME);
				ArrayList<FocusableEnhance.AnAppliedPictire> applied = new ArrayList<FocusableEnhance.AnAppliedPictire>();
				for (int j = 0; j < stickers.length(); j++) {
					JSONObject s = stickers.getJSONObject(j);
					FocusableEnhance.AnAppliedPictire sticker = owner.new AnAppliedPictire(2.0f);
					sticker.setCoordinates((float) s.getDouble("width"), (float) s.getDouble("height"), (float) s.getDouble("z"));
					sticker.id = s.getInt("id");
					sticker.offsetX = (float) s.getDouble("x");
					sticker.offsetY = (float) s.getDouble("y");
					sticker.scale = (float) s.getDouble("scale");
					sticker.angle = (float) s.getDouble("angle");
					applied.add(sticker);
				}
				sop.setFilterOptionStr(new Pair[] {new Pair<String, Object>(STICKERS_PARAM_NAME, applied)});
				q.addOperation(sop);
			} else if (operName.equals("collages") || m_enhancesColl.getFilterByName(operName) != null) {
				IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) q.createOperation(6);
				eop.setFilterName(operName);
				// Each option value gets back the type the enhance holds it in; others stay strings.
				IPictureEnhance enh = m_enhancesColl.getFilterByName(operName);
				Pair<String, Object>[] defaults = enh != null ? enh.getFilterOptions() : null;
				// The name key is always present, since getString would have thrown otherwise, so
				// the other keys fill the array exactly.
				Pair[] params = new Pair[operation.length() - 1];
				Iterator<String> keys = operation.keys();
				for (int j = 0; keys.hasNext();) {
					String key = keys.next();
					if (!key.equals(OPERATION_FIELD_NAME)) {
						String value = operation.getString(key);
						Object def = null;
						for (int d = 0; defaults != null && d < defaults.length; d++) {
							if (defaults[d].first.equals(key)) def = defaults[d].second;
						}
						params[j++] = new Pair<String, Object>(key, def instanceof Float ? Float.valueOf(value) : def instanceof Integer ? Integer.valueOf(value)
								: def instanceof Boolean ? Boolean.valueOf(value) : value);
					}
				}
				eop.setFilterOptionStr(params);
				q.addOperation(eop);
			} else {				
				IActionQueue.IFilterOperation filterOp = (IActionQueue.IFilterOperation)q.createOperation(4);
				String filterName = operation.getString(OPERATION_FIELD_NAME);
				filterOp.setFilterName(filterName);				
				q.addOperation(filterOp);
			}
			
		}
	}
	
	
	/**
	 * Appends to the current editor queue; on a JSONException it returns false, leaving any
	 * operations already added in the queue.
	 */
	public boolean JSONtoActionQueue(JSONObject data) {
		
		boolean result = false;
		JSONArray actionArray;
		try {
			actionArray = (JSONArray) data.get(FIELD_NAME_OPERATIONS);
			fillActionQueue(editorActionQueue, actionArray);			
			result = true;
		} catch  (JSONException e) {
			
		} 		
		return result;
	}
	
	/**
	 * Operations 0..pos are applied, so the position is one fewer than the number applied.
	 */
	public int getCurrentOperationPos() {
		return editorActionQueue.getCurrentPos();
	}
	
	/**
	 * Builds the export object with the given header fields and operations 0..current position; a
	 * position of -1 gives an empty array, and a JSONException or a position below -1 gives null.
	 */
	public JSONObject actionQueueToJSON(String uid, String hash, String token, String time) {
		
		JSONObject mainObject;
		try {
			
			int lastPos = editorActionQueue.getCurrentPos();
			if (lastPos >= -1) {
	
				mainObject = new JSONObject();				
				mainObject.put(FIELD_NAME_PROCESSING, PROCESSING_TYPE);
				mainObject.put(FIELD_NAME_UID, uid);
				mainObject.put(FIELD_NAME_HASH, hash);
				mainObject.put(FIELD_NAME_TOKEN, token);				
				mainObject.put(FIELD_NAME_TIME, time);
				
				JSONArray operationList = new JSONArray();
				
				JSONObject jOper;				
				IActionQueue.IOperation op;
			
	            // Crop fractions start against the full picture in GL units, left at -1 and top at
	            // 1/ratio.
	            float ratio = (float)m_renderer.texW/m_renderer.texH;
	            float X0 = -1;
	            float Y0 = 2/ratio/2;
	                
	            float picWidth = 2;
	            float picHeight = picWidth/ratio;
				
				for (int i = 0; i <= lastPos; i++) {
					
					jOper = new JSONObject();
					op = editorActionQueue.getOperation(i);
					
					switch (op.getType()) {
					case 0: // rotation
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_ROTATION);
						// Export folds the stored angle into 0..360: stored -90 gives "270",
						// stored 90 gives "90".
						float angle = 0 - ((IRotationOperation)op).getAngle();
						jOper.put(ROTATION_PARAM_ANGLE, Integer.toString(Math.round(angle < 0 ? -angle : 360 - angle)));
						break;
						
					case 1: // vertical flip
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
						jOper.put(FLIP_PARAM_ORIENTATION, FLIP_VERT_ORIENTATION);
						
						break;
					case 2: // horizontal flip
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
						jOper.put(FLIP_PARAM_ORIENTATION, FLIP_HORIZ_ORIENTATION);
						break;
					case 3: // crop
						ICropOperation cropOp = (ICropOperation) op; 						
						ICropPicture.CropRect rect = cropOp.getCurCropRect();
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_CROP);						 
						jOper.put(CROP_RECT_LEFT_BORDER, 
								Float.toString((round((rect.leftBorder - X0)/picWidth, 4))));
						jOper.put(CROP_RECT_RIGHT_BORDER, Float.toString(round((rect.rightBorder - X0)/picWidth, 4)));
						jOper.put(CROP_RECT_BOTTOM_BORDER, Float.toString(round((Y0 - rect.bottomBorder)/picHeight, 4)));
						jOper.put(CROP_RECT_TOP_BORDER, Float.toString(round((Y0 - rect.topBorder)/picHeight, 4)));						 
						
						// Later crops are measured against this crop's size, centred at the
						// origin.
						picWidth = FloatMath.sqrt((rect.rightBorder - rect.leftBorder)*(rect.rightBorder - rect.leftBorder));
	                	picHeight = FloatMath.sqrt((rect.topBorder - rect.bottomBorder)*(rect.topBorder - rect.bottomBorder));
	                	X0 = - picWidth / 2;
	                	Y0 = picHeight / 2;
						break;
						
					case 4: // filter
						IFilterOperation fop = (IFilterOperation) op;
						jOper.put(OPERATION_FIELD_NAME, fop.getFilterName());
						break;
						
					case 5: // frame
						IFrameOperation frmop = (IFrameOperation) op;
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FRAME);
						jOper.put(FRAME_ID_PARAM_NAME, Integer.toString(frmop.getFrameID()));
						// Example: stored 30 gives -30, written as "330".
						float pic_angle = 0 - frmop.getAngle();
						if (!(pic_angle >= 0)) {
							pic_angle += 360;
						}
						jOper.put(FRAME_ANGLE_PARAM_NAME, Integer.toString(Math.round(pic_angle)));
						jOper.put(FRAME_SCALE_PARAM_NAME, Float.toString(round(frmop.getScale(), 2)));
						RectF frame = frmop.getCurPictureSize();
						RectF picture = frmop.getPrevPictureSize();
						// Centre of the picture relative to the frame's left and top; RectF
						// heights are negative here because top lies above bottom in GL, hence the
						// division by -height.
						float centerX = (picture.right + picture.left)/2 + frmop.getPictureOffset().x - frame.left;
						float centerY = frame.top -((picture.top + picture.bottom)/2 + frmop.getPictureOffset().y);
						jOper.put(FRAME_CENTER_PARAM_X, Float.toString(round(centerX / frame.width(), 4)));
						jOper.put(FRAME_CENTER_PARAM_Y, Float.toString(round(centerY / -frame.height(), 4)));						
						if (frmop.getFrameType()) {
							jOper.put(FRAME_TYPE_PARAM, FRAME_TYPE_PARAM_SQUARE_VAL);
						} else {
							jOper.put(FRAME_TYPE_PARAM, FRAME_TYPE_PARAM_STRETCH_VAL);
						}
						
						break;
						
					case 6: // enhance
						// While a preview is built, enhances are skipped and no entry is stored
						// for them.
						if (!m_renderer.makingPreview) {
							IEnhanceOperation eop = (IEnhanceOperation) op;
							jOper.put(OPERATION_FIELD_NAME, eop.getFilterName());
							Pair[] params = eop.getFilterOptionStr();
							for (int j = 0; j < params.length; j++) {
								jOper.put((String) params[j].first, params[j].second.toString());
							}
						} else {
							continue;
						}
						break;
						
					case 7: // stickers
						IStickerOperation sop = (IStickerOperation) op;
						jOper.put(OPERATION_FIELD_NAME, sop.getFilterName());
						JSONArray stickers = new JSONArray();
						// The first option holds the list of placed stickers.
						for (Object o : (List<?>) sop.getFilterOptionStr()[0].second) {
							FocusableEnhance.AnAppliedPictire s = (FocusableEnhance.AnAppliedPictire) o;
							stickers.put(new JSONObject().put("id", s.id).put("x", s.offsetX).put("y", s.offsetY).put("scale", s.scale)
									.put("angle", s.angle).put("width", s.width).put("height", s.height).put("z", s.mainCoords[2]));
						}
						jOper.put(STICKERS_PARAM_NAME, stickers);
						break;
					}
					
					// Stored at the queue index rather than appended.
					operationList.put(i, jOper);					
				}
				
				mainObject.put(FIELD_NAME_OPERATIONS, operationList);
				
				return mainObject;				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * Passes the viewport origin and size as the four Rect fields.
	 */
	public Rect getFrameHintRect() {
		
		return new Rect(m_renderer.viewPortX0, m_renderer.viewPortY0, m_renderer.viewPortWidth, m_renderer.viewPortHeight);		
	}
	
	@Override
	public boolean isFrameProessing() {
		return m_isFrameFrocessing;
	}
	
	
	/**
	 * On the GL thread: starts preview mode, replays the given queue, renders to a texture, keeps
	 * the bitmap in m_previewImg and leaves preview mode.
	 */
	private class PreviewCreator implements Runnable {
		
		private IActionQueue m_actQueue;
		
		public PreviewCreator(IActionQueue actQueue) {
			m_actQueue = actQueue;
		}

		@Override
		public void run() {			
			
			m_renderer.startPreviewCreating(null);				
			processActionQueue(m_actQueue);	
			
			m_renderer.renderToTexture(true);
			m_previewImg = m_renderer.resultImage;
			
			m_renderer.stopPreviewCreating();
		}		
	}
	
	/**
	 * The listener is stored before parsing; an unreadable rule returns without queuing any work.
	 */
	@Override
	public void processImage(String rule, OnFinishBuildingImageListener fl) {
		m_finBldListener  = fl;
		IActionQueue previewActQueue;
		
		try {
			JSONArray opArray = new JSONArray(rule);
			previewActQueue = new ActionQueue();
			fillActionQueue(previewActQueue, opArray);
		} catch (JSONException e) {		
			return;			
		}
		
		queueEvent(new PreviewCreator(previewActQueue)); 
		
	}

	@Override
	public void applyRule(String rule) {
		
		// Ignored while a rule is in progress. The rule's operations replace the editor queue
		// before the history replay starts; a rule that cannot be read leaves the queue as it was.
		if (!isApplyingRule) {
			isApplyingRule = true;
			IActionQueue instActionQueue;		
			try {
				JSONArray opArray = new JSONArray(rule);
				instActionQueue = new ActionQueue();
				fillActionQueue(instActionQueue, opArray);
				editorActionQueue = instActionQueue;
				// Clears a frame on screen unless one is being applied.
				hideFrame();
			} catch (JSONException e) {
				isApplyingRule = false;
				return;
				
			}
			applyAllHistory();
			requestRender();		
		}
	}

	@Override
	public void showGallery() {
		if (m_prevGallery != null) {
			m_prevGallery.show();
		}
	}

	@Override
	public void hideGallery() {
		
		Log.d("DEBUG", "onDestroyMaintToolbar 2");
		if (m_prevGallery != null) {
			Log.d("DEBUG", "onDestroyMaintToolbar 3");
			m_prevGallery.hide();
		}
	}
	
	/**
	 * Both pairs of show and hide calls do nothing before the gallery exists.
	 */
	public void myShowGallery() {
		if (m_prevGallery != null) {
			m_prevGallery.myShow(this);
		}
	}
	
	public void myHideGallery() {
		if (m_prevGallery != null) {
			m_prevGallery.myHide();
		}
	}
}
