/*
 * Runs the image-censoring screen: it loads the image whose Uri arrives in the arguments, finds
 * face rectangles in it, and lets the user paint masks and effects on a CensorView before saving
 * or sharing the result as a JPEG. The Uri goes from newInstance to onCreate into imageUri, and
 * bindViews schedules detectFromUri with it after wiring the buttons and restoring the last tool.
 * detectFromUri and saveOrShare each build a TaskRunner task: the callable does the work, the
 * success callback updates the view or shows the snackbar, and the complete listener shows or
 * hides the shared progressDialog. listener and appContext hold the host only between onAttach and
 * onDetach, so callbacks check them before use.
 */
package com.dormero.facecensor.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dormero.facecensor.R;
import com.dormero.facecensor.imaging.BitmapUtil;
import com.dormero.facecensor.imaging.DialogUtil;
import com.dormero.facecensor.imaging.FaceRegions;
import com.dormero.facecensor.imaging.FileUris;
import com.dormero.facecensor.imaging.SettingsStore;
import com.dormero.facecensor.imaging.TaskRunner;
import com.dormero.facecensor.ui.CensorView;
import com.dormero.facecensor.ui.ToolBarButton;
import com.dormero.facecensor.ui.ToolsLayout;
import com.dormero.facecensor.video.utils.MediaFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

public class CensorFragment  extends Fragment  implements View.OnClickListener, TaskRunner.Tag {

    /**
     * Stores the Uri under the key "uri", which onCreate reads back into imageUri; a null Uri
     * leaves imageUri null, and bindViews then schedules no detection.
     */
    public static CensorFragment newInstance(Uri uri) {
        CensorFragment fragment = new CensorFragment();

        Bundle args = new Bundle();
        args.putParcelable("uri",uri);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The host activity must implement this, because onAttach casts the context to it.
     * onDone(true) comes after a read error or a confirmed discard, and onDone(false) comes from
     * the back button.
     */
    public interface EditorListener {
        void onDone(boolean leave);
    }

    /**
     * The popups call each method with bCommit false for every user drag step, and once more with
     * value 0 and bCommit true when the popup is dismissed.
     */
    interface SliderListener {
        void onStrengthChanged(int strength, boolean bCommit);
        void onSizeChanged(int size, boolean bCommit);
    }
    /**
     * Filled from the "uri" argument in onCreate; bindViews runs detection only when it is
     * non-null.
     */
    private Uri imageUri;
    private EditorListener listener;
    /**
     * Set in onAttach and cleared in onDetach; getSafeContext falls back to getContext while it is
     * null.
     */
    private Context appContext;
    /**
     * Written by showProgress and reset to null by dismissProgress.
     */
    ProgressDialog progressDialog;
    private View fragmentView;
    private ToolsLayout toolsLayout;
    private CensorView censorView;
    private CoordinatorLayout rootLayout;
    private boolean autoEnabled;
    /**
     * Its selected state decides whether setFillMode rasterizes paths; bindViews selects it and
     * the ivAuto click toggles it.
     */
    View autoButton;
    private CensorView.Listener censorCallback = new CensorView.Listener() {
    };
    public CensorFragment () {
        // Keeps the same fragment object and its fields across configuration changes instead of
        // creating a new one.
        setRetainInstance(true);
    }

    private void showSavedSnackbar(final Uri uri, String path) {
        // A null Uri means saveBitmap could not produce one, so no snackbar is shown.
        if (uri == null)
            return;
        String savedAs = String.format(getString(R.string.saved_as),
                MediaFileUtils.getFileName(path));
        Snackbar.make(rootLayout,
                savedAs,
                Snackbar.LENGTH_LONG)
                .setAction(R.string.share, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The Share action sends the saved Uri as a JPEG stream through the system
                        // chooser.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(intent, "Share Image"));
                    }
                })
                .show();
    }

    /**
     * Shows two sliders above the anchor. The first one ignores min and max and uses a fixed
     * offset of 5 with a maximum of 50, so it spans strengths 5 to 55; strokeWidth 20 gives
     * progress 15. The second one spans min to max: with min 1, max 10 and itemSize 4 it starts at
     * progress 3, and dragging to 9 reports size 10.
     */
    private void showDoubleSeekPopup(View anchor, float strokeWidth, final int min, final int max, int itemSize, final SliderListener listener) {
        LayoutInflater layoutInflater
                = (LayoutInflater)getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_seek2, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                anchor.getWidth(),
                (int)getResources().getDimension(R.dimen.popup_height2));

        final SeekBar seekBar = popupView.findViewById(R.id.seek);
        final int seekOffset = 5;
        seekBar.setMax(50);
        seekBar.setProgress((int)strokeWidth - seekOffset);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only changes made by the user are forwarded, so the setProgress calls above do
                // not echo back to the listener.
                if (listener != null && b)
                    listener.onStrengthChanged(i + seekOffset,false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        SeekBar seekBarSize = popupView.findViewById(R.id.seek2);
        seekBarSize.setMax(max - min);
        seekBarSize.setProgress(itemSize - min);
        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBarSize, int i, boolean b) {
                if (listener != null && b)
                    listener.onSizeChanged(i + min, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // The popup needs a background drawable so that, together with setOutsideTouchable, a
        // touch outside it dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // On dismiss both values are committed with 0, which the listener receives as the
                // commit signal for the last dragged values.
                if (listener != null) {
                    listener.onStrengthChanged(0, true);
                    listener.onSizeChanged(0, true);
                }
            }
        });
        // The y position is the anchor's top on screen minus the popup height, so the popup sits
        // directly above the anchor.
        popupWindow.showAtLocation(anchor, Gravity.TOP, 0, getScreenRect(anchor).top - (int)getResources().getDimension(R.dimen.popup_height2));
    }
    /**
     * Single-slider variant that spans min to max: with min 5, max 55 and strokeWidth 20 the bar
     * has a maximum of 50 and starts at 15, and progress i reports strength i + 5.
     */
    private void showSeekPopup(View anchor, float strokeWidth, final int min, final int max, final SliderListener listener) {
        LayoutInflater layoutInflater
                = (LayoutInflater)getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_seek, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                anchor.getWidth(),
                (int)getResources().getDimension(R.dimen.popup_height));

        SeekBar seekBar = popupView.findViewById(R.id.seek);
        seekBar.setMax(max - min);
        seekBar.setProgress((int)strokeWidth - min);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (listener != null && b)
                    listener.onStrengthChanged(i + min,false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null)
                    listener.onStrengthChanged(0, true);
            }
        });
        popupWindow.showAtLocation(anchor, Gravity.TOP, 0, getScreenRect(anchor).top - (int)getResources().getDimension(R.dimen.popup_height));
    }

    /**
     * Shows a ToolsLayout of masks above the anchor. Choosing an entry does nothing until it is
     * reselected; the reselect dismisses the popup and applies the mask from the button's Itag and
     * the entry index.
     */
    private void showToolsPopup(View anchor, int tool) {
        LayoutInflater layoutInflater
                = (LayoutInflater)getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_masks, null);
        final ToolsLayout toolsLayout = popupView.findViewById(R.id.tools);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                anchor.getWidth(),
                (int)getResources().getDimension(R.dimen.popup_height));
        toolsLayout.setListener(new ToolsLayout.OnToolSelectedListener() {
            @Override
            public void onToolSelected(View v, int index) {
            }
            @Override
            public boolean shouldIntercept(int index) {
                return false;
            }
            @Override
            public void onToolReselected(View v, int index) {
                popupWindow.dismiss();
                ToolBarButton tb = (ToolBarButton)v;
                censorView.setMask(tb.getItag(), index);
            }
        });
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        popupWindow.showAtLocation(anchor, Gravity.TOP, 0, getScreenRect(anchor).top - (int)getResources().getDimension(R.dimen.popup_height));
    }

    /**
     * id is used as an ordinal of CensorView.FillMode, so it must be below the enum's size, and
     * tool order must match the enum order. The selected path is cleared before the mode changes,
     * and paths are rasterized again only while the auto button is selected.
     */
    private void setFillMode(int id) {
        censorView.deselectPath();
        censorView.setViewFillMode(CensorView.FillMode.values()[id]);
        if (autoButton.isSelected())
            censorView.rasterizePaths(true);
    }
    /**
     * Uses a "FaceCensorAuto" folder at the root of external storage and returns null if the
     * folder neither exists nor can be created.
     */
    private File getFallbackDirectory() {
        File directory = new File(android.os.Environment.getExternalStorageDirectory(), "FaceCensorAuto");
        if (!directory.exists() && !directory.mkdirs())
            return null;
        return directory;
    }

    Context getSafeContext() {
        return appContext != null ? appContext : getContext();
    }

    /**
     * Returns null for a null view or when getLocationOnScreen throws a NullPointerException. A
     * view at screen (0, 1800) sized 1080x150 gives the rect (0, 1800, 1080, 1950).
     */
    public Rect getScreenRect(View view) {
        if (view == null)
            return null;
        int[] location = new int[2];
        try {
            view.getLocationOnScreen(location);
        } catch (NullPointerException e) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = location[ 0 ];
        rect.top = location[ 1 ];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
        return rect;
    }
    /**
     * Returns null only for a null bitmap. Any exception while writing is swallowed, so the pair
     * still carries the path, but its Uri stays null when writing failed before getFileUri.
     */
    Pair<Uri, String> saveBitmap(Bitmap result) {
        Pair<Uri, String> r = null;
        if (result != null) {
            File dir = getPicturesFolder();
            String fName = censorView.getFileName();
            // Empty, null or "temp"-prefixed names get a yyyyMMdd'T'HHmmss timestamp. Other names
            // keep their base and get ".jpg", e.g. "photo.png" becomes "photo.jpg" and "photo"
            // becomes "photo.jpg". An existing file of that name is overwritten.
            if (fName == null || fName.length() == 0 || fName.startsWith("temp"))
                fName = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date()) + ".jpg";
            else
                fName = (fName.contains(".") ? fName.substring(0, fName.lastIndexOf(".")) : fName) + ".jpg";
            File file = new File(dir, fName);
            String path = file.getPath();
            Uri uri = null;
            OutputStream fOutputStream = null;

            try {
                fOutputStream = new FileOutputStream(file);
                // Writes the bitmap as JPEG at quality 100 and then has the media scanner index
                // the file so gallery apps can see it.
                result.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                uri = FileUris.getFileUri(getContext(), file);
                MediaScannerConnection.scanFile(getContext().getApplicationContext(),
                        new String[]{file.getAbsolutePath()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
            } finally {
                if (fOutputStream != null) {
                    try {
                        fOutputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            // The Uri is null here if anything before getFileUri threw; showSavedSnackbar then
            // skips the message.
            r = new Pair<>(uri, path);
        }
        return r;
    }

    void showToast(int messageId) {
        // Toasts only while some context is reachable, so calls made after detaching are dropped.
        if (getSafeContext() != null)
            Toast.makeText(getSafeContext(), messageId, Toast.LENGTH_LONG).show();
    }

    void showProgress(String message) {
        // The dialog is opened only while the activity exists and is not finishing; each call
        // replaces the reference in progressDialog.
        if (getSafeContext() != null && getActivity() != null && !getActivity().isFinishing())
            progressDialog = ProgressDialog.show(this.getSafeContext(), "", message);
    }

    /**
     * The callable renders the view's result, saves it and recycles the bitmap after saving. On
     * success the snackbar appears, and for share a chooser also opens when a Uri was obtained.
     * The complete listener maps onFinished(true) to showing the wait dialog and onFinished(false)
     * to dismissing it.
     */
    void saveOrShare(final boolean bShare) {
        new TaskRunner.Task<Pair<Uri, String>>(this).setCallable(new Callable<Pair<Uri, String>>() {

            @Override
            public Pair<Uri, String> call() {
                final Bitmap result = censorView.getResult();
                Pair<Uri, String> pair = saveBitmap(result);
                result.recycle();
                return pair;
            }

        }).setSuccessCallback(new TaskRunner.ResultCallback<Pair<Uri, String>> () {
            @Override
            public void accept(Pair<Uri, String> pair) {
                if (pair != null)
                showSavedSnackbar(pair.first, pair.second);
                // Share also opens the share sheet for the saved file.
                if (bShare && pair != null && pair.first != null)
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                            .putExtra(Intent.EXTRA_STREAM, pair.first), "Share Image"));
            }}).setCompleteListener(new TaskRunner.BoolCallback() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    showProgress(getString(R.string.wait));
                }
                else
                    dismissProgress();
            }
        }).execute();

    }

    RectF[] loadFaces(Context context, Uri uri) throws FileNotFoundException {
        // Content and http sources are first copied to a temporary file, so the steps below work
        // from a local path.
        String sourcePath = uri.getScheme().toLowerCase();
        if (sourcePath.startsWith("content") || sourcePath.startsWith("http"))
            uri = MediaFileUtils.copyUriToTempFile(context, uri);

        // File Uris give their path directly; other schemes are resolved by
        // MediaFileUtils.getPath.
        sourcePath = uri.getScheme().toLowerCase().startsWith("file") ?
                uri.getPath() : MediaFileUtils.getPath(context, uri);
        File file = new File(sourcePath);
        if (!file.exists())
            throw new FileNotFoundException();
        String fileName = file.getName();
        // The EXIF rotation goes to loadScaledBitmap, and the SizeMapper lets censorView choose
        // the target size from the source size before decoding.
        int orientation = MediaFileUtils.getExifRotation(sourcePath);
        final Bitmap bitmap = BitmapUtil.loadScaledBitmap(context, uri, orientation, new BitmapUtil.SizeMapper() {
            @Override
            public BitmapUtil.Size transform(BitmapUtil.Size size) {
                return censorView.setSourceSize(size);
            }
        });
        censorView.setSource(bitmap, sourcePath, fileName);

        // The view refresh is posted through TaskRunner.post rather than run inline here.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                censorView.refresh();
            }
        });
        // The returned rectangles reach censorView.setFaceRects through the success callback in
        // detectFromUri.
        return FaceRegions.detectFaceRectsGms(context, bitmap);
    }

    /**
     * Sets the brush to its current width without committing, then offers strengths 5 to 55; the
     * size callback is ignored because this popup has no size slider.
     */
    void showStrengthPopup() {
        censorView.deselectPath();
        censorView.setBrush(censorView.getStrokeWidth(), false);
        showSeekPopup(fragmentView.findViewById(R.id.footer), censorView.getStrokeWidth(), 5, 55, new SliderListener () {
            @Override
            public void onStrengthChanged(int strength, boolean bCommit) {
                censorView.setBrush(strength, bCommit);
            }
            @Override
            public void onSizeChanged(int size, boolean bCommit) { }
        });
    }
    void detectFromUri(final Uri uri) {
        // In erase mode both the toolbar and the view are switched to tool 2 before the new image
        // is loaded.
        if (censorView.getFillMode() == CensorView.FillMode.ERASE) {
            ((ToolsLayout) fragmentView.findViewById(R.id.tools)).setCurrent(2);
            setFillMode(2);
        }
        // The previous image state is released before the new task starts.
        censorView.release();
        new TaskRunner.Task<RectF[]> (this).setCallable(new Callable<RectF[]>() {
            @Override
            public RectF[] call() throws FileNotFoundException {
                return loadFaces(getContext(), uri);
            }
        }).setSuccessCallback(new TaskRunner.ResultCallback<RectF[]> () {
            @Override
            public void accept(RectF[] arg) {
                censorView.setFaceRects(arg);
            }}).setErrorCallback(new TaskRunner.ResultCallback<Throwable> () {
            @Override
            public void accept(Throwable arg) {
                // A read failure, including a missing file, shows a toast and asks the host to
                // leave through onDone(true).
                showToast(R.string.image_reading_error);
                if (listener != null)
                    listener.onDone(true);
            }}).setCompleteListener(new TaskRunner.BoolCallback() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    showProgress("Detecting ...");
                }
                else
                    dismissProgress();
            }
        }).execute();
    }

    /**
     * autoButton must be looked up before setFillMode(lastTool), because setFillMode reads its
     * selected state. The saved tool is applied to the toolbar and the view before the listener is
     * attached.
     */
    void bindViews(View view) {
        view.findViewById(R.id.ivBack).setOnClickListener(this);
        view.findViewById(R.id.ivUndo).setOnClickListener(this);
        view.findViewById(R.id.ivSave).setOnClickListener(this);
        view.findViewById(R.id.ivShare).setOnClickListener(this);
        autoButton = view.findViewById(R.id.ivAuto);
        autoButton.setOnClickListener(this);

        rootLayout	=	view.findViewById (R.id.rootLayout);
        censorView = view.findViewById(R.id.censorView);
        int lastTool = SettingsStore.getLastTool(getContext());
        autoEnabled = SettingsStore.consumeTutorFlag(getContext());
        toolsLayout = view.findViewById(R.id.tools);

        toolsLayout.setCurrent(lastTool);
        setFillMode(lastTool);
        toolsLayout.setListener(new ToolsLayout.OnToolSelectedListener() {
            @Override
            public boolean shouldIntercept(int index) {
                // Returns true for tools 0 to 4 and false for 5 and above.
                return index < 5;
            }
            @Override
            public void onToolSelected(View v, int index) {
                setFillMode(index);
                // Stored tools are capped at 3, so selecting tool 5 saves 3 and the next start
                // opens with tool 3.
                SettingsStore.setLastTool(getContext(), Math.min(index, 3));
            }
            @Override
            public void onToolReselected(View v, int index) {
                // Reselect mapping: tools 0 and 1 open the effect popup, 2 and 4 the strength
                // popup, 3 the mask popup, 5 the fill warning, and 6 or more do nothing.
                if (index < 2)
                    showEffectPopup();
                else if ((index >= 3 && index != 4)) {
                    if (index < 5)
                        showEraserPopup();
                    else if (index < 6)
                        showFillWarning();
                }
                else
                    showStrengthPopup();
            }
        });
        view.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unmodified picture is cleared at once; otherwise clearing waits for a yes in
                // the confirm dialog.
                if (!censorView.isModified())
                    censorView.clearAll();
                else
                    DialogUtil.showConfirm(getSafeContext(), "",
                            getString(R.string.ask_delete), new int[]{R.string.yes, R.string.no}, new DialogUtil.ConfirmCallback() {
                                @Override
                                public void onConfirm(boolean result) {
                                     if (result)
                                         censorView.clearAll();
                                }
                            });
            }});

        if (imageUri != null) {

            // Detection starts 250 ms later instead of inside view setup.
            TaskRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    detectFromUri(imageUri);
                }
            }, 250);
        }
        // Auto mode starts selected, after the initial setFillMode has already run.
        autoButton.setSelected(true);
    }

    void showEraserPopup() {
        censorView.deselectPath();
        showToolsPopup(fragmentView.findViewById(R.id.footer), 0);
    }

    /**
     * An effect is first applied with size 0 without committing. The popup then spans brush
     * strengths 5 to 55 and effect sizes from 1 to getEffectMax, starting at getEffectSize.
     */
    void showEffectPopup() {
        censorView.deselectPath();
        censorView.applyEffectAsync(0, false);
        showDoubleSeekPopup(fragmentView.findViewById(R.id.footer), censorView.getStrokeWidth(), 1, censorView.getEffectMax(), censorView.getEffectSize(), new SliderListener () {
            @Override
            public void onStrengthChanged(int strength, boolean bCommit) {
                censorView.setBrush(strength, bCommit);
            }
            @Override
            public void onSizeChanged(int size, boolean bCommit) {
                censorView.applyEffectAsync(size, bCommit);
            }
        });
    }
    void showFillWarning() {
        censorView.deselectPath();
        int msgId;
        // Bar and eraser modes only show a no_fill message filled with the tool's name; every
        // other mode applies the effect to the whole image.
        switch (censorView.getFillMode()) {
            case BAR:
                msgId = R.string.no_fill;
                String msg = getString(msgId);
                msg = String.format(msg, getString(R.string.bar));
                DialogUtil.showMessage(getSafeContext(), "", msg);
                break;
            case ERASE:
                msgId = R.string.no_fill;
                msg = getString(msgId);
                msg = String.format(msg, getString(R.string.eraser));
                DialogUtil.showMessage(getSafeContext(), "", msg);
                break;
            default:
                censorView.applyFullImageEffect();
                break;
        }
    }
    /**
     * Uses "FaceCensorAuto" in the public Pictures directory, and falls back to
     * getFallbackDirectory, which may return null, when the folder cannot be created.
     */
    public File getPicturesFolder() {
        File directory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FaceCensorAuto");
        if (!directory.exists() && !directory.mkdirs()) {
            return getFallbackDirectory();
        }
        return directory;
    }

    void dismissProgress() {
        // Nothing happens while the activity is missing or finishing, so the reference is kept
        // then. Otherwise the finally block clears it even if dismiss throws.
        if (progressDialog != null && progressDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            } finally {
                progressDialog = null;
            }
        }
    }

    void undo() {
        this.censorView.undo();
    }
    void redo() {
        this.censorView.redo();
    }
    /**
     * Returns true only when there are no unsaved changes. Otherwise it returns false and shows a
     * confirm dialog, whose yes answer makes the host leave through onDone(true).
     */
    public boolean canLeave() {
        if (censorView.isModified()) {
            DialogUtil.showConfirm(getSafeContext(), "", getString(R.string.picture_unsaved), new int[] {R.string.yes, R.string.no}, new DialogUtil.ConfirmCallback() {
                @Override
                public void onConfirm(boolean result) {
                    if (result && listener != null)
                        listener.onDone(true);
                }
            });
            return false;
        }
        return true;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host context implements EditorListener.
        listener = (EditorListener) context;
        appContext = context;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the fragment is detached.
        if (listener == null)
            return;
        switch (v.getId()) {
            case R.id.ivAuto:
                // Toggles auto mode and rasterizes paths to match the new state.
                boolean oldVal = autoButton.isSelected();
                autoButton.setSelected(!oldVal);
                censorView.rasterizePaths(!oldVal);
                break;
            case R.id.ivBack:
                if (listener != null)
                    listener.onDone(false);
                break;
            case R.id.ivUndo:
                undo();
                break;
            case R.id.ivShare:
                saveOrShare(true);
                break;
            case R.id.ivSave:
                saveOrShare(false);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageUri = getArguments().getParcelable("uri");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main,menu);

        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Turns off the options menu for this fragment, so the menu callbacks below run only if it
        // is turned on again elsewhere.
        setHasOptionsMenu(false);
        fragmentView = inflater.inflate(R.layout.activity_mosaic, container, false);


        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // Stops the view's executor when the fragment is destroyed.
        if (this.censorView != null)
            censorView.shutdownExecutor();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        appContext = null;
        listener = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Undo and redo break out and fall through to super, while share and save report the item
        // as handled.
        switch (item.getItemId()) {
            case R.id.undo: {
                undo();
                break;
            }
            case R.id.redo: {
                redo();
                break;
            }
            case R.id.share:
                saveOrShare(true);
                return true;
            case R.id.save:
                saveOrShare(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view wiring and the delayed detection start here, once the view exists.
        bindViews(view);
    }
}
