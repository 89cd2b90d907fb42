/*
 * Places a rectangular overlay over a PDF page for one media item and fills it according to the
 * item's type: a blinking hint border, an embedded small video, a decoded image or GIF, or text
 * read from a file. initLink calls bind, then updateLayout, then setupByType; bind must run first
 * because the other two read the activity, book state and item it stores. Background threads load
 * files, look up video names or time the blinks, then post message codes to a Handler.
 * MessageCallback applies those codes on the thread that built the view and ignores them once
 * releaseMedia has set the stopped flag. Clicks are reported to the activity as LinkListener, and
 * openFullscreenFragment either launches the video activity or adds a fragment.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.demo.DemoTool;
import com.ecnup.app.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;
import com.bravano.vvportal.viewer.pdf.constant.ViewerConst;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinkView extends PdfOverlayView {

    /**
     * Item rectangle in page coordinates before zoom, computed by updateLayout from the item's
     * fractions and the page size.
     */
    public float areaLeft, areaTop, areaWidth, areaHeight;

    private final Context context;
    private BookActivity activity;
    private BookState book;
    private LinkStyle currentLink;
    private Handler messageHandler;
    private View overlayView;
    /**
     * stopped, animating, imageCached and isGif are written by worker threads and read on the
     * handler thread; stopped is set only by releaseMedia and cleared again by setupByType.
     */
    private boolean stopped, spreadMode, isSecondPage, spreadRightHalf, imageCached, animating, isGif;
    private SmallVideoView embedView;
    private TextView embedTextView;
    private ImageView embedImageView;
    private GifMovieView embedGifView;
    private LinkListener linkListener;
    private Fragment fullscreenFragment;
    /**
     * Set in bind to 1 in spread mode with page turning enabled, otherwise to the book's current
     * zoom.
     */
    private float zoomScale;
    private float pageOriginX;
    private float pageUnitWidth;
    private float pageUnitHeight;
    private float pageOffsetX;
    private View backgroundView;
    private String embedText, videoFilePath, videoFileName;
    private Movie gifMovie;
    private Bitmap embedBitmap;

    /**
     * Message codes for MessageCallback, which uses them as follows: stateNone toggles the overlay
     * alpha, stateMedia hides the overlay, stateFullscreen shows the loaded text, stateText shows
     * the decoded image or GIF, and stateVideo launches the video activity.
     */
    private final int stateNone = 0;
    private final int stateMedia = 1;
    private final int stateFullscreen = 2;
    private final int stateText = 3;
    private final int stateVideo = 4;

    public LinkView(Context context) {
        super(context);
        this.context = context;
        // The Handler binds to the looper of the thread running this constructor, so messages
        // posted by worker threads are handled on that thread.
        messageHandler = new Handler(new MessageCallback());
        setOnClickListener(this);
    }

    /**
     * Looks up the file name off the UI thread. The stateVideo message is sent only when the
     * lookup succeeds. If it throws, nothing is launched.
     */
    private void prepareVideo(final int mediaId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // Both fields are written on the worker thread and read later by
                        // launchVideoActivity, which runs only after the stateVideo message
                        // arrives.
                        videoFileName = BookDao2.getInstance().getMediaUrl(book.bookId, mediaId);
                        videoFilePath = MyApplication.instance.appInfo.rootPath + "/" + videoFileName;

                        messageHandler.sendMessage(messageHandler.obtainMessage(stateVideo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Turns the item's hex colours (given without '#') and 0 to 100 opacities into ARGB colours;
     * for example, an opacity of 50 gives 50 / 100 * 255 = 127.5, which is cast to alpha 127.
     * Nothing is changed unless display equals 1.
     */
    private void applyLinkStyle(final LinkStyle link, final View view) {
        if (link != null && view != null) {
            if (link.getDisplay() == 1) {
                view.setVisibility(View.VISIBLE);
                int hybr = Color.parseColor("#" + link.getBorderColor());
                int r = Color.red(hybr);
                int g = Color.green(hybr);
                int b = Color.blue(hybr);
                int a = (int) (link.getBorderOpacity() / 100f * 255f);
                int strockColorHybr = Color.argb(a, r, g, b);

                int fill = Color.parseColor("#" + link.getFillColor());
                int rb = Color.red(fill);
                int gb = Color.green(fill);
                int bb = Color.blue(fill);
                int ab = (int) (link.getFillOpacity() / 100f * 255f);
                int fillColorHybr = Color.argb(ab, rb, gb, bb);

                // The drawable is taken from this LinkView's own background and reused if it is
                // set; otherwise a new one is created. It is then given the fill colour and a 1 px
                // border and set on the passed view.
                GradientDrawable gd = (GradientDrawable) getBackground();
                if (gd == null) {
                    gd = new GradientDrawable();
                }

                gd.setColor(fillColorHybr);
                gd.setStroke(1, strockColorHybr);
                view.setBackground(gd);
            }
        }
    }

    /**
     * Runs on a new thread. It resolves the decrypted file path and records in imageCached whether
     * that file exists. A GIF is decoded as a Movie; any other file becomes a bitmap sampled to
     * the page unit size, truncated to int. It then posts stateText so the view is built on the
     * handler thread. A null path posts nothing, and exceptions are only logged.
     */
    private void getEmbedImageAndShow() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String keyStr = DemoTool.socialEIrelia(new int[]{/* key placeholder */});
                    String imagePath = BitmapUtil.getDecryptedPath(book.bookId, mediaItem.name, keyStr);
                    if (imagePath != null) {
                        imageCached = new File(imagePath).exists();

                        String mimeType = BitmapUtil.getImageMimeType(imagePath);
                        //it's a gif image
                        if ("image/gif".equals(mimeType)) {
                            isGif = true;
                            gifMovie = Movie.decodeFile(imagePath);
                        } else {
                            isGif = false;
                            embedBitmap = BitmapUtil.decodeSampledBitmap(imagePath, (int) pageUnitWidth, (int) pageUnitHeight);
                        }

                        messageHandler.sendEmptyMessage(stateText);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }.start();
    }

    /**
     * Resets stopped and animating so a view that was released earlier can start again. It then
     * adds two invisible full-size children and chooses content by type: 1 and 2 show the hint, 3
     * embeds a video, 4 shows the hint and loads an image, 5 loads text, and 6 or any other type
     * adds nothing more.
     */
    private void setupByType() throws StorageException {
        stopped = false;
        animating = false;

        addOverlayView();
        addBackgroundView();

        if (mediaItem.type == 1 || mediaItem.type == 2) {
            showHintAnimation();
        } else if (mediaItem.type == 3) {
            showEmbedView();
        } else if (mediaItem.type == 4) {
            showHintAnimation();

            loadEmbedImage();
        } else if (mediaItem.type == 5) {
            showEmbedText();
        } else if (mediaItem.type == 6) {
        }
    }

    /**
     * Starts invisible; showHintAnimation makes it visible, and the blink then changes only its
     * alpha.
     */
    private void addOverlayView() {
        overlayView = new View(context);
        overlayView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlayView.setVisibility(View.INVISIBLE);
        addView(overlayView);
    }

    private void addBackgroundView() {
        backgroundView = new View(context);
        backgroundView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backgroundView.setVisibility(View.INVISIBLE);
        addView(backgroundView);
    }

    /**
     * The spread flags are read from the activity at this moment rather than from the copies bind
     * stored.
     */
    private void showEmbedView() {
        embedView = new SmallVideoView(activity);
        addView(embedView);

        RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relaParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        embedView.setLayoutParams(relaParams);

        embedView.init(activity, book, mediaItem, activity.spreadMode, activity.spreadRightHalf);
    }

    /**
     * Called when onResourceReady reports the item's resource; the image is reloaded only if the
     * decrypted file did not exist during the last attempt.
     */
    private void loadEmbedImageIfNeeded() {
        if (!imageCached) {
            getEmbedImageAndShow();
        }
    }

    private void loadEmbedImage() {
        getEmbedImageAndShow();
    }

    /**
     * The layout is added right away on the calling thread, and the text is filled in later when
     * stateFullscreen arrives. The worker thread appends each line plus "\n", so non-empty text
     * ends with a newline. A null path still posts empty text, and a read error replaces the text
     * with a string resource.
     */
    private void showEmbedText() {
        View layout = LayoutInflater.from(activity).inflate(R.layout.viewer_layout_link_text_view, null);

        embedTextView = (TextView) layout.findViewById(R.id.tv_embed_view);
        embedTextView.setTextColor(Color.parseColor("#000000"));
        embedTextView.setTextSize(12);
        new Thread() {
            @Override
            public void run() {
                try {
                    FileInputStream fis = null;
                    try {
                        embedText = "";
                        String keyStr = DemoTool.socialEIrelia(new int[]{/* key placeholder */});
                        String fileName = BitmapUtil.getDecryptedPath(book.bookId, mediaItem.name, keyStr);
                        if (fileName == null) {
                            embedText = "";
                        } else {
                            File file = new File(fileName);
                            fis = new FileInputStream(file);
                            InputStreamReader isr = new InputStreamReader(fis);
                            BufferedReader br = new BufferedReader(isr);

                            String line;
                            while ((line = br.readLine()) != null) {
                                embedText = embedText + line + "\n";

                                // releaseMedia can set stopped while the file is being read; the
                                // thread then clears the text and returns without posting, so a
                                // released view never receives it.
                                if (stopped) {
                                    fis.close();
                                    embedText = "";
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        embedText = MyApplication.instance.getString(R.string.sts_10005);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    messageHandler.sendEmptyMessage(stateFullscreen);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }.start();

        addView(layout);
    }

    /**
     * Hands a new full-screen video view to the activity before PDFVideoActivity starts. It relies
     * on prepareVideo having already set videoFileName and videoFilePath.
     */
    private void launchVideoActivity() {
        FullScreenVideoView fullScreenVideoView = new FullScreenVideoView(context);

        RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relaParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        fullScreenVideoView.setLayoutParams(relaParams);

        activity.setFullScreenVideoView(fullScreenVideoView);

        Intent intent = new Intent(activity, PDFVideoActivity.class);
        boolean hasSubtitle = !TextUtils.isEmpty(mediaItem.key);
        // An empty url gives media id 0; otherwise the url is parsed as the numeric id.
        int mediaId = TextUtils.isEmpty(mediaItem.url) ? 0 : Integer.parseInt(mediaItem.url);
        // The thumbnail name keeps the video name up to its last '.' and adds ".jpg", so
        // "clip.mp4" becomes "clip.jpg"; the name must contain a dot.
        String videoImageName = videoFileName.substring(0, videoFileName.lastIndexOf(".")) + ".jpg";
        String localVisitImagePath = "";
        String videoImageUrl = MyApplication.instance.appInfo.rootPath + "/" + videoImageName;

        // If the hashed cache file cannot be resolved, the local image path stays empty and the
        // activity still starts.
        try {
            localVisitImagePath = CacheFileUtil.getHashedFile(book.bookId, videoImageName).getAbsolutePath();
        } catch (StorageException e) {
            e.printStackTrace();
        }

        intent.putExtra("KEY_HAS_SUBTITLE", hasSubtitle ? 1 : 0);
        intent.putExtra("KEY_SUBTITLE_URL", mediaItem.key);
        intent.putExtra("KEY_FILE_STATUS", mediaItem.count);
        intent.putExtra("KEY_BOOK_ID", book.bookId);
        intent.putExtra("KEY_PLAY_STATE", 1);
        intent.putExtra("KEY_CURRENT_MEDIA_POSITION", 0);
        intent.putExtra("KEY_OFFLINE_READ", book.offlineRead);
        intent.putExtra("KEY_MEDIA_ID", mediaId);
        intent.putExtra("KEY_LINK_ID", mediaItem.resourceId);
        intent.putExtra("KEY_IMAGE_URL", videoImageUrl);
        intent.putExtra("KEY_IMAGE_LOCAL_PATH", localVisitImagePath);
        intent.putExtra("KEY_PDF_VIDEO_ZOOM", false);
        intent.putExtra("KEY_VIDEO_LOCAL_PATH", mediaItem.localPath);
        intent.putExtra("KEY_VIDEO_NTE_PATH", videoFilePath);
        intent.putExtra("KEY_VIDEO_IS_SET_DATA_SOURCE", false);
        activity.startActivity(intent);
    }

    /**
     * Only alpha changes here, so the overlay keeps its VISIBLE state while it blinks.
     */
    private void hideOverlay() {
        overlayView.setAlpha(0.0f);
    }

    private void setLinkEventListener(LinkListener linkListener) {
        this.linkListener = linkListener;
    }

    private void showOverlay() {
        overlayView.setAlpha(1.0f);
    }

    /**
     * currentLink is taken from the item's slot on the first call and kept for later replays. With
     * display 1 the overlay is shown, styled and blinked; any other display value hides it, and a
     * null slot does nothing.
     */
    private void showHintAnimation() {
        if (currentLink == null) {
            currentLink = mediaItem.slot;
        }

        if (currentLink != null) {
            if (currentLink.getDisplay() == 1) {
                overlayView.setVisibility(View.VISIBLE);
                animating = true;

                applyLinkStyle(currentLink, overlayView);

                runHintTimer();
            } else {
                hideOverlay();
            }
        }
    }

    @Override
    public void replayHint() {
        // Type 4 also shows the hint during setup, but only types 1 and 2 replay it.
        if (mediaItem.type == 1 || mediaItem.type == 2) {
            showHintAnimation();
        }
    }

    @Override
    public void onResourceReady(int mediaId, int seq) {
        // Reacts only when both the sequence number and the media id match this item; the id is
        // compared as text with mediaItem.path.
        if (mediaItem.sortIndex == seq && mediaItem.path.equals(String.valueOf(mediaId))) {
            if (mediaItem.type == 3) {
                if (embedView != null) {
                    embedView.reloadImageIfMissing();
                }
            } else if (mediaItem.type == 4) {
                loadEmbedImageIfNeeded();
            }
        }
    }

    @Override
    public void attachVideoView(int mediaId, int seq, boolean off) {
        if (embedView != null) {
            embedView.attachVideoView(mediaId, seq, off);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the book has link clicks disabled.
        if (!book.linkClickDisabled) {
            onLinkClicked(v);
        }
    }

    public void onLinkClicked(View view) {
        if (linkListener != null) {
            // Reports the click first, then passes this view to the listener along with the item
            // when asking it to close other media.
            linkListener.onMediaClick(mediaItem);
            linkListener.onCloseOtherMedia(this, mediaItem);
        }
    }

    @Override
    public void bind(MediaItem item, BookActivity activity, BookState book, boolean isSecondPage) {
        /* set up */
        this.activity = activity;
        spreadMode = activity.spreadMode;
        spreadRightHalf = activity.spreadRightHalf;
        this.book = book;
        this.mediaItem = item;
        this.isSecondPage = isSecondPage;

        if (spreadMode && this.book.pageTurnEnabled) {
            zoomScale = 1.0f;
        } else {
            zoomScale = this.book.zoomScale;
        }

        // BookActivity is passed as the LinkListener, so all link events go to the hosting
        // activity.
        setLinkEventListener(activity);
    }

    @Override
    public boolean containsPoint(float x, float y) {
        int[] locationOnScreen = new int[2];
        getLocationOnScreen(locationOnScreen);

        float left = locationOnScreen[0];
        float top = locationOnScreen[1];
        // These are the width and height, already zoomed by updateLayout, not edges. Points
        // exactly on the border count as outside.
        float right = this.getWidth();
        float bottom = this.getHeight();

        return (x > left && x < left + right && y > top && y < top + bottom);
    }

    @Override
    public void updateLayout() {
        // The vertical origin comes from book.pageY. In spread mode showing both halves, each page
        // gets half the width and the second page starts half a width further right. For example,
        // pageX 100 and pageW 800 give a unit width of 400 and an offset of 500, so left 0.25
        // gives areaLeft 600.
        this.pageOriginX = book.pageY;
        pageUnitHeight = book.pageH;
        if (spreadMode && !spreadRightHalf) {
            this.pageUnitWidth = book.pageW / 2.0f;
            if (isSecondPage) {
                this.pageOffsetX = book.pageX + pageUnitWidth;
                this.areaLeft = pageOffsetX + mediaItem.left * pageUnitWidth;
            } else {
                this.pageOffsetX = book.pageX;
                this.areaLeft = pageOffsetX + mediaItem.left * pageUnitWidth;
            }
        } else {
            this.pageOffsetX = book.pageX;
            pageUnitWidth = book.pageW;
            areaLeft = pageOffsetX + mediaItem.left * pageUnitWidth;
        }

        this.areaTop = pageOriginX + mediaItem.top * pageUnitHeight;

        // The item's right and bottom values are used as width and height fractions, not as edge
        // positions.
        this.areaWidth = mediaItem.right * pageUnitWidth;
        this.areaHeight = mediaItem.bottom * pageUnitHeight;

        // Scaling about the screen origin would move the page origin; subtracting pageX * (zoom -
        // 1) keeps it in place. With zoom 2 and pageX 100, x = 600 * 2 - 100 = 1100.
        float scrollToRight = book.pageX * (zoomScale - 1);
        float scrollToBottom = book.pageY * (zoomScale - 1);

        /* set position */
        int x = (int) (areaLeft * zoomScale - scrollToRight);
        int y = (int) (areaTop * zoomScale - scrollToBottom);
        int w = (int) (areaWidth * zoomScale);
        int h = (int) (areaHeight * zoomScale);

        // Assumes the parent gives FrameLayout params. Position is set only through the left and
        // top margins, with values truncated to int.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(w, h);
        } else {
            params.width = w;
            params.height = h;
        }
        params.setMargins(x, y, 0, 0);
        setLayoutParams(params);

        setVisibility(View.VISIBLE);
    }

    public void initLink(MediaItem item, BookActivity activity, BookState book, boolean isSecondPage) {
        this.bind(item, activity, book, isSecondPage);
        this.updateLayout();
        // A StorageException during setup is printed; binding and layout have already been applied
        // by then.
        try {
            this.setupByType();
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopHint() {
        // The blink thread checks this flag on its next step, posts stateMedia to hide the
        // overlay, and stops.
        animating = false;
    }

    @Override
    public void releaseMedia() {
        // Setting stopped makes MessageCallback drop messages that worker threads post later, and
        // removeCallbacksAndMessages discards those already queued.
        stopped = true;
        messageHandler.removeCallbacksAndMessages(null);

        if (embedView != null) {
            embedView.release();
        }
    }

    @Override
    public void pauseMedia() {
        if (embedView != null) {
            embedView.pause();
        } else if (mediaItem != null && mediaItem.mode == 4) {
            Intent intentPause = new Intent("pdf_fullscreen_video_pause");
            intentPause.putExtra("KEY_LINK_ID", mediaItem.resourceId);
            BroadcastUtil.sendBroadcast(intentPause);
        }
    }

    @Override
    public void suspendMedia() {
        if (embedView != null) {
            embedView.suspend();
        }
    }

    @Override
    public void resumeMedia() {
        if (embedView != null) {
            embedView.resume();
        }
    }

    @Override
    public void stopMedia() {
        if (embedView != null) {
            embedView.restoreIfPlaying();
        } else if (mediaItem != null && mediaItem.mode == 4) {
            Intent intentStop = new Intent("pdf_fullscreen_video_stop");
            intentStop.putExtra("KEY_LINK_ID", mediaItem.resourceId);
            BroadcastUtil.sendBroadcast(intentStop);
        }
    }

    public void openFullscreenFragment() {
        // Mode 4 goes through prepareVideo, which looks up the file name and then posts
        // stateVideo, which launches the video activity. Modes 5 and 6 need the local file to
        // exist; if it is missing they report onFileMissing(true) and add nothing.
        if (mediaItem.mode == 4) {
            int id;
            if (TextUtils.isEmpty(mediaItem.url)) {
                id = 0;
            } else {
                id = Integer.parseInt(mediaItem.url);
            }
            prepareVideo(id);
        } else if (mediaItem.mode == 5) {
            File swfFile = new File(mediaItem.localPath);
            if (!swfFile.exists()) {
                if (linkListener != null) {
                    linkListener.onFileMissing(true);
                }
                return;
            }
            fullscreenFragment = AnimationFragment.newInstance(mediaItem.localPath, pageUnitWidth, pageUnitHeight);
        } else if (mediaItem.mode == 6) {
            File svgFile = new File(mediaItem.localPath);
            if (!svgFile.exists()) {
                if (linkListener != null) {
                    linkListener.onFileMissing(true);
                }
                return;
            }
            fullscreenFragment = TableFragment.newInstance(mediaItem.localPath);
        }

        // The field is not cleared between calls, so a fragment created by an earlier call is
        // added again here when the current mode creates none.
        if (fullscreenFragment != null) {
            activity.getFragmentManager().beginTransaction().add(R.id.container_fullscreen_link, fullscreenFragment)
                    .commit();
        }
    }

    class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Once releaseMedia has run, every code is ignored. Returning false also lets the
            // Handler's own handleMessage run, and a plain Handler does nothing there.
            if (stopped) {
                return false;
            }

            switch (msg.what) {
                case stateVideo:
                    launchVideoActivity();
                    break;
                case stateNone:
                    // Toggles on exact alpha: 1.0 hides the overlay, and any other value shows it.
                    if (overlayView.getAlpha() == 1.0f) {
                        hideOverlay();
                    } else {
                        showOverlay();
                    }
                    break;
                case stateMedia:
                    hideOverlay();
                    break;
                case stateFullscreen:
                    if (embedTextView != null) {
                        embedTextView.setText(embedText);
                    }
                    break;
                case stateText:
                    // Each child view is created once, on the first load, and reused later; a
                    // decode that returned null leaves the previous content in place.
                    if (isGif) {
                        if (embedGifView == null) {
                            embedGifView = new GifMovieView(activity);
                            addView(embedGifView);

                            RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            relaParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            embedGifView.setLayoutParams(relaParams);
                        }

                        if (gifMovie != null) {
                            embedGifView.setMovie(gifMovie);
                        }
                    } else {
                        if (embedImageView == null) {
                            embedImageView = new ImageView(activity);
                            addView(embedImageView);

                            RelativeLayout.LayoutParams relaParams = new RelativeLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            relaParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            embedImageView.setLayoutParams(relaParams);
                            embedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }

                        if (embedBitmap != null) {
                            embedImageView.setImageBitmap(embedBitmap);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Implemented by the activity passed to bind; this class calls only onMediaClick,
     * onCloseOtherMedia and onFileMissing.
     */
    public interface LinkListener {
        void onMediaStart(MediaItem item);

        void onMediaStop(MediaItem item);

        void onMediaClick(MediaItem item);

        void onCloseOtherMedia(LinkView linkView, MediaItem item);

        void onFileMissing(boolean isError);

        void onMediaZoom(MediaItem item);

        void onMediaPlay(MediaItem item);

        void onMediaCenterPlay(MediaItem item);
    }

    /**
     * A blink count n runs 2n + 1 steps, and each step sleeps BLINK_INTERVAL and then posts one
     * alpha toggle. Blink 2 gives five toggles, so starting at alpha 1 the overlay ends at 0. A
     * blink count of 0 posts nothing, so the overlay stays shown.
     */
    public void runHintTimer() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (currentLink != null && currentLink.getBlink() != 0) {

                        for (int i = 0; i < currentLink.getBlink() * 2 + 1; i++) {
                            if (!animating) {
                                messageHandler.sendEmptyMessage(stateMedia);
                                return;
                            }
                            // If the sleep is interrupted, that step's toggle is skipped and the
                            // loop goes on.
                            try {
                                sleep(ViewerConst.BLINK_INTERVAL);

                                messageHandler.sendEmptyMessage(stateNone);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }.start();
    }
}
