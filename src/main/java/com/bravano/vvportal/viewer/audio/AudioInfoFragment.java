/*
 * Shows the author and cover background for the course held by the hosting ContentAudioActivity,
 * along with current and next track titles that the activity pushes in. The cover is looked up in
 * three tiers. First appCache is checked on the main thread. On a miss, CoverLoadTask reads
 * memoryCache on the shared cachedExecutor. On a second miss, a Volley ImageRequest downloads the
 * image and fills both caches. The cache key is stored as the ImageView's tag before any async
 * work, and async results draw only while that tag still matches.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.course.model.Course;

public class AudioInfoFragment extends BaseFragment {

    private ContentAudioActivity activity;

    private TextView authorView;

    private TextView curTrackView;

    private TextView nextTrackView;

    private ImageView bgView;

    /**
     * The arguments bundle stays empty; all displayed data is read from the activity instead.
     */
    public static AudioInfoFragment newInstance() {
        AudioInfoFragment fragment = new AudioInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {
        authorView = (TextView) view.findViewById(R.id.tv_audio_author);
        curTrackView = (TextView) view.findViewById(R.id.tv_audio_cur_track);
        nextTrackView = (TextView) view.findViewById(R.id.tv_audio_next_track);
        bgView = (ImageView) view.findViewById(R.id.iv_audio_bg);
    }

    /**
     * Width and height of 0 make Volley decode the bitmap at full size, which CENTER_CROP then
     * fits to the view.
     */
    private void loadCover(String remoteUrl, final String key) {
        ImageRequest request = new ImageRequest(remoteUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // The tag is read at delivery time because the view may have been given another
                // cover key while the request was in flight.
                String curKey = (String) bgView.getTag();
                // Both caches are filled even when the view has moved on, so a later request for
                // this key is served without the network.
                MyApplication.instance.appCache.put(key, bitmap);
                MyApplication.instance.memoryCache.put(key, bitmap);
                if (!TextUtils.isEmpty(curKey) && curKey.equals(key)) {
                    bgView.setImageBitmap(bitmap);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the bundled default background appears only if this key is still the
                // view's current one.
                String curKey = (String) bgView.getTag();
                if (!TextUtils.isEmpty(curKey) && curKey.equals(key)) {
                    bgView.setImageResource(R.mipmap.bg_course_audio);
                }
            }
        });
        MyApplication.instance.volleyQueue.add(request);
    }

    /**
     * Second cache tier: the lookup runs off the main thread, and onPostExecute either draws the
     * bitmap or falls through to the network.
     */
    class CoverLoadTask extends AsyncTask<String, Void, Bitmap> {

        private final String key;

        private final String coverUrl;

        public CoverLoadTask(String key, String coverUrl) {
            this.key = key;
            this.coverUrl = coverUrl;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return MyApplication.instance.memoryCache.get(key);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // A memory hit is promoted into appCache so the next showAudioInfo finds it
                // synchronously.
                MyApplication.instance.appCache.put(key, bitmap);
                bgView.setImageBitmap(bitmap);
            } else {
                loadCover(coverUrl, key);
            }
        }
    }

    private void showAudioInfo() {
        Course courseData = activity.course;

        if (courseData != null) {
            PriceValidator.setTextOrEmpty(authorView, courseData.author);

            // cover must be non-null; an empty string selects the bundled default background
            // without touching any cache.
            if (courseData.cover.isEmpty()) {
                bgView.setImageResource(R.mipmap.bg_course_audio);
            } else {
                // The key is hashed from the resolved path plus ".audio", so it differs from a key
                // hashed from the bare path.
                String coverUrl = DownloadUtils.getFilePath(courseData.cover);
                // 提前获取名称
                String key = CacheKeys.hash(coverUrl + ".audio");
                Bitmap cacheBitmap = MyApplication.instance.appCache.get(key);
                if (cacheBitmap != null) {
                    bgView.setImageBitmap(cacheBitmap);
                } else {
                    // The tag is set before launching the task so that the async callbacks can
                    // tell whether their result is still wanted.
                    bgView.setTag(key);
                    // 设置背景图
                    new CoverLoadTask(key, coverUrl).executeOnExecutor(MyApplication.instance.cachedExecutor);
                }
            }
        }

        // This runs whether or not a course was present.
        activity.showLessonInfo(null);
    }

    @Override
    protected void onContextAttached(Context context) {
        // This must be set before onCreateView, because showAudioInfo dereferences activity.
        activity = (ContentAudioActivity) getActivity();
    }

    /**
     * Method used to set current lesson track
     *
     * @param trackTitle lesson name
     * @return true if current lesson view not null
     */
    public boolean setCurTrack(String trackTitle) {
        // Returns false while the views are not yet bound (before onCreateView), so the caller
        // knows the title was not shown.
        if (curTrackView != null) {
            PriceValidator.setTextOrEmpty(curTrackView, trackTitle);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method used to set next lesson track
     *
     * @param trackTitle lesson name
     * @return true if next lesson view not null
     */
    public boolean setNextTrack(String trackTitle) {
        if (nextTrackView != null) {
            PriceValidator.setTextOrEmpty(nextTrackView, trackTitle);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_audio_info, container, false);
        bindViews(result);

        showAudioInfo();
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
