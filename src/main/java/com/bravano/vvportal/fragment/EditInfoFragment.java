/*
 * Lets a user view and edit profile fields (nickname, birthday, province, gender, head image,
 * password) read from MyApplication.instance.pushSetting. Tapping a row opens a picker dialog or
 * calls EditInfoCallback. Picker results come back through the listener methods, which send an
 * edit through AccountTaskHelper.editInfoAsync when the network is up. The outcome arrives as an
 * edit_info_success or edit_info_fail broadcast, and EditInfoReceiver turns it into a refreshed
 * row or an error toast. A head image goes from gallery or camera to the crop activity and then to
 * uploadCroppedBitmap, with the steps chained by request codes in onActivityResult.
 */
package com.bravano.vvportal.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.control.BitmapUtil;
import com.bravano.vvportal.control.AccountTaskHelper;
import com.bravano.vvportal.customview.CircleImageView;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.dialog.BirthdayPickerDialog;
import com.bravano.vvportal.dialog.GenderPickerDialog;
import com.bravano.vvportal.dialog.HeadPickerDialog;
import com.bravano.vvportal.dialog.ProvincePickerDialog;
import com.bravano.vvportal.image.FileUriUtils;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.EditInfoInputListener;
import com.bravano.vvportal.api.NetworkApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditInfoFragment extends BaseFragment
        implements View.OnClickListener,
        HeadPickerDialog.PickerResultListener,EditInfoInputListener {

    /**
     * Set in onContextAttached and used for permissions, toasts, resources and activity-state
     * checks. initVal in onCreate reads it, so it has to be set before onCreate runs.
     */
    private HostActivity hostActivity;

    private EditInfoReceiver receiver;

    private FragmentManager fragmentManager;

    /**
     * Tags under which the picker dialogs are shown. restoreDialogCallbacks looks the dialogs up
     * again by these same tags.
     */
    public static String headTag = "frag_head";
    public static String dateTag = "frag_date_picker";
    public static String provinceTag = "frag_province_picker";
    public static String genderTag = "frag_gender_picker";

    private View headRow;
    private View nickNameRow;
    private View birthdayRow;
    private View genderRow;
    private View provinceRow;
    private View passwordRow;
    private TextView accountText;
    private TextView nickNameText;
    private TextView birthdayText;
    private TextView provinceText;
    private TextView genderText;
    private CircleImageView headImage;
    private PopupFragmentTitle titleBar;

    /**
     * Host-supplied handler for nickname and password editing and for save notifications. onClick
     * and refreshInfoItem call it directly, so it must be set before they run.
     */
    private EditInfoCallback callback;

    private BackCallback titleBarListener;

    public interface EditInfoCallback {
        // 修改昵称
        void editNickName();

        // 修改密码
        void modifyPassword();

        // 头像修改成功
        void onHeadImageSaved();

        // 昵称修改成功
        void onNicknameSaved();
    }

    /**
     * File URIs from CacheFileUtil: the camera writes its photo to cameraUri, the crop activity
     * writes its output to cropUri, and uploadCroppedBitmap reads from cropUri.
     */
    private Uri cameraUri;
    private Uri cropUri;
    /**
     * Head image size in pixels. It is both the requested crop output size and the divisor used to
     * compute the decode sample size.
     */
    private int headSize;

    /**
     * Province names from a resource array. A stored province number is an index into this array
     * plus one; 0 or less means unset.
     */
    private String[] provinces;

    /**
     * Class name plus creation time, passed to cancelRequest in onDestroy; the timestamp gives two
     * instances different keys.
     */
    private String sessionKey;

    public static EditInfoFragment newInstance() {
        return new EditInfoFragment();
    }

    @Override
    protected void onContextAttached(Context context) {
        hostActivity = (HostActivity) getActivity();
    }

    public void setCallback(EditInfoCallback lis) {
        this.callback = lis;
    }

    public void setTitleBarListener(BackCallback titleBarListener) {
        this.titleBarListener = titleBarListener;
    }

    /**
     * 设置生日
     *
     * @param birthday 生日
     */
    @Override
    public void onNicknameConfirm(String birthday) {
        // Sends the value as info type 0, the birthday type in refreshInfoItem. The outcome comes
        // back later through EditInfoReceiver, not from this call.
        if (NetworkApi.isNetworkAvailable()) {
            AccountTaskHelper.editInfoAsync(0, birthday);
        } else {
            hostActivity.showNetworkError();
        }
    }

    /**
     * 拍照选择头像
     */
    @Override
    public void requestCameraPermission() {
        // 已有权限
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
        // 申请相机权限
        else {
            // Asks for the camera permission with request code 203. This branch does not open the
            // camera itself.
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CAMERA}, 203);
        }
    }

    /**
     * 设置省直辖市
     */
    @Override
    public void onProvinceSelected(String provinceName) {
        int province = 0;

        // Linear search that turns the name into a 1-based position, e.g. a match at provinces[0]
        // sends 1. A name not in the array leaves 0, which fillUserInfo and refreshInfoItem show
        // as an empty field.
        for (int i = 0; i < provinces.length; ++i) {
            if (provinceName.equals(provinces[i])) {
                province = i + 1;
                break;
            }
        }

        if (NetworkApi.isNetworkAvailable()) {
            AccountTaskHelper.editInfoAsync(1, province);
        } else {
            hostActivity.showNetworkError();
        }
    }

    /**
     * 从相册选择头像
     */
    @Override
    public void pickFromGallery() {
        openGallery();
    }

    /**
     * 设置性别
     */
    @Override
    public void onGenderSelected(String genderString) {
        // Maps the picked label to a stored code: the sts_15013 string gives 2 and any other label
        // gives 1. These are the same codes that refreshInfoItem and fillUserInfo turn back into
        // labels.
        int gender = genderString.equals(getResources().getString(R.string.sts_15013)) ? 2 : 1;

        if (NetworkApi.isNetworkAvailable()) {
            AccountTaskHelper.editInfoAsync(2, gender);
        } else {
            hostActivity.showNetworkError();
        }
    }

    /**
     * 显示头像
     */
    public void uploadHeadImage() {
        // Loads only when profile data exists. The URL comes from the image package's BitmapUtil,
        // not the control package class imported above.
        if (MyApplication.instance.pushSetting != null) {
            String url = com.bravano.vvportal.image.BitmapUtil.getCoverUrl();
            headImage.loadImage(url, MyApplication.instance.imageLoader);
        }
    }

    /**
     * Handles the result broadcasts of editInfoAsync for worker flag 50, where key_worker_data_2
     * carries the info type that refreshInfoItem switches on. Broadcasts with other flags are
     * ignored.
     */
    class EditInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update once the host activity is gone, because both handlers use its views
            // and toasts.
            if (BroadcastUtil.isActivityDestroyed(hostActivity)) {
                return;
            }

            String action = intent.getAction();
            int workerFlag = intent.getIntExtra("key_worker_flag", -1);

            if (action.equals("edit_info_success")) {
                int workerData = intent.getIntExtra("key_worker_data", -1);

                // 设置信息
                if (workerFlag == 50) {
                    int type = intent.getIntExtra("key_worker_data_2", -1);

                    // A success broadcast counts only when worker data is 1. Any other value shows
                    // the error toast. A success with type -1 changes nothing.
                    if (workerData == 1) {
                        if (type != -1) {
                            refreshInfoItem(type);
                        }
                    } else {
                        showErrorToast(type);
                    }
                }
            }
            // 操作失败
            else if (action.equals("edit_info_fail")) {
                int worker_data2 = intent.getIntExtra("key_worker_data_2", -1);

                // 设置信息
                if (workerFlag == 50) {
                    showErrorToast(worker_data2);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionKey = getClass().getSimpleName() + System.currentTimeMillis();
        // The same manager shows the pickers and finds them again in restoreDialogCallbacks.
        fragmentManager = getFragmentManager();
        // 注册个人信息编辑监听
        registerEditReceiver();
        // 初始化变量
        initVal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters below: the views must be bound before fillUserInfo, bindClickListeners,
        // restoreDialogCallbacks and uploadHeadImage use them.
        View v = inflater.inflate(R.layout.fragment_edit_info, container, false);
        // 初始化控件
        bindViews(v);
        // 显示用户基本信息
        fillUserInfo();
        // 控件点击监听
        bindClickListeners();
        // 取回showDialog 各种callBack
        restoreDialogCallbacks();
        // 显示头像
        uploadHeadImage();
        // 防止点击穿透
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // 注销个人信息编辑监听
        BroadcastUtil.unregisterReceiver(receiver);
        // 取消本页请求
        MyApplication.instance.cancelRequest(sessionKey);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Users with no profile data, or with user type 2, get no edit actions. For type 2,
        // fillUserInfo also hides the password row.
        if (MyApplication.instance.pushSetting == null || MyApplication.instance.pushSetting.userType == 2) {
            return;
        }

        // Ignores taps that ScreenUtils reports as throttled, so a double tap does not open two
        // pickers.
        if (ScreenUtils.isThrottled()) {
            return;
        }

        switch (v.getId()) {
            case R.id.rl_edit_info_head:
                // 选择头像
                showHeadPicker();
                break;
            case R.id.rl_edit_info_nick_name:
                // 设置昵称
                callback.editNickName();
                break;
            case R.id.rl_edit_info_gender:
                // 设置性别
                showGenderPicker();
                break;
            case R.id.rl_edit_info_birthday:
                // 设置生日
                showBirthdayPicker();
                break;
            case R.id.rl_edit_info_province:
                // 设置省直辖市
                showProvincePicker();
                break;
            case R.id.rl_edit_info_modify_password:
                // 设置密码
                callback.modifyPassword();
                break;
			default:
				break;
        }
    }

    private void startCrop(Uri sourceUri) {
        // Sends the image to an activity that handles com.android.camera.action.CROP. It asks for
        // a square headSize by headSize JPEG written to cropUri rather than returned in the
        // intent. The result comes back as request code 4.
        Intent intent = new Intent(Intent.ACTION_DEFAULT);
        intent.setAction("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", headSize);// 输出图片大小
        intent.putExtra("outputY", headSize);

        intent.putExtra("scale", true);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 4);
    }

    /**
     * 显示提示消息
     *
     * @param worker_data_2 错误编号
     */
    private void showErrorToast(int worker_data_2) {
        hostActivity.showToast(R.string.sts_15002);
    }

    /**
     * 绑定view
     *
     * @param v view
     */
    private void bindViews(View v) {
        titleBar = (PopupFragmentTitle) v.findViewById(R.id.pft_edit_info);
        headImage = (CircleImageView) v.findViewById(R.id.iv_edit_info_head);

        headRow = v.findViewById(R.id.rl_edit_info_head);
        nickNameRow = v.findViewById(R.id.rl_edit_info_nick_name);
        birthdayRow = v.findViewById(R.id.rl_edit_info_birthday);
        genderRow = v.findViewById(R.id.rl_edit_info_gender);
        provinceRow = v.findViewById(R.id.rl_edit_info_province);
        passwordRow = v.findViewById(R.id.rl_edit_info_modify_password);

        accountText = (TextView) v.findViewById(R.id.tv_edit_info_account);
        nickNameText = (TextView) v.findViewById(R.id.tv_edit_info_nick_name);
        birthdayText = (TextView) v.findViewById(R.id.tv_edit_info_birthday);
        provinceText = (TextView) v.findViewById(R.id.tv_edit_info_province);
        genderText = (TextView) v.findViewById(R.id.tv_edit_info_gender);
    }

    /**
     * 刷新个人信息
     *
     * @param type 信息类型 0 生日，1 省份，2 性别，3 昵称，4 头像
     */
    private void refreshInfoItem(int type) {
        // Redraws only the field named by type, reading its current value from pushSetting. When
        // profile data exists, the success toast is shown for every type, including values outside
        // 0 to 4.
        if (MyApplication.instance.pushSetting != null) {
            if (type == 3) {
                PriceValidator.setTextOrEmpty(nickNameText, MyApplication.instance.pushSetting.memberNickname);
                callback.onNicknameSaved();
            } else if (type == 0) {
                // Birthday 0 means unset. Any other value is read as epoch milliseconds and shown
                // as yyyy-MM-dd.
                if (MyApplication.instance.pushSetting.birthday != 0L) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    PriceValidator.setTextOrEmpty(birthdayText, sdf.format(new Date(MyApplication.instance.pushSetting.birthday)));
                } else {
                    birthdayText.setText("");
                }
            } else if (type == 1) {
                if (MyApplication.instance.pushSetting.province <= 0) {
                    PriceValidator.setTextOrEmpty(provinceText, "");
                } else {
                    // Stored province n maps to provinces[n - 1], which undoes the +1 applied in
                    // onProvinceSelected.
                    PriceValidator.setTextOrEmpty(provinceText, provinces[MyApplication.instance.pushSetting.province - 1]);
                }
            } else if (type == 2) {
                if (MyApplication.instance.pushSetting.memberGender == 1) {
                    genderText.setText(getResources().getString(R.string.sts_15010));
                } else if (MyApplication.instance.pushSetting.memberGender == 2) {
                    genderText.setText(getResources().getString(R.string.sts_15013));
                } else {
                    genderText.setText("");
                }
            } else if (type == 4) {
                uploadHeadImage();
                // 头像修改成功时
                callback.onHeadImageSaved();
            }

            hostActivity.showToast(R.string.sts_15001);
        }
    }

    /**
     * 选择后裁剪图片 上传头像
     *
     * @param cropUri 裁剪后图片Uri
     */
    private void uploadCroppedBitmap(Uri cropUri) {
        try {
            //获取裁剪后图片的宽高，并计算缩放值
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, so no pixel memory is allocated
            // before the sample size is known.
            options.inJustDecodeBounds = true;
            InputStream boundsStream = MyApplication.instance.getContentResolver().openInputStream(cropUri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            closeQuietly(boundsStream);

            int height = options.outHeight;
            int width = options.outWidth;
            // Averages the two size ratios using integer division. For example, a 300 by 300 crop
            // with headSize 100 gives (3 + 3) / 2 = 3 and decodes at one third size. A crop
            // smaller than headSize gives 0, which BitmapFactory treats like 1.
            int scale = (height / headSize + width / headSize) / 2;

            // A second stream is opened below because the bounds pass has already consumed the
            // first one.
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            //根据取得的缩放值，重新读取图片
            InputStream bitmapStream = MyApplication.instance.getContentResolver().openInputStream(cropUri);
            Bitmap bm = BitmapFactory.decodeStream(bitmapStream, null, options);
            closeQuietly(bitmapStream);
            // saveHeadImage receives the bitmap before the check. Type 4 is then sent with null
            // data, and only when decoding produced a bitmap.
            BitmapUtil.saveHeadImage(bm);
            if (bm != null) {
                // 如果有网络
                if (NetworkApi.isNetworkAvailable()) {
                    AccountTaskHelper.editInfoAsync(4, null);
                } else {
                    hostActivity.showNetworkError();
                }
            }
        } catch (FileNotFoundException e) {
            // A missing crop file is only logged, and no upload is sent.
            e.printStackTrace();
        }
    }

    /**
     * Close failures are ignored because the stream has already been read.
     */
    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // The camera writes the full photo to cameraUri. Request code 3 in onActivityResult then
        // crops that file.
        startActivityForResult(cameraIntent, 3);
    }

    /**
     * 从相册选择
     */
    private void openGallery() {
        Intent intent = new Intent().setType("image/*");
        // KitKat and later use the document picker with request code 1, whose URI is resolved to a
        // file path before cropping. Older versions use GET_CONTENT with code 2, whose URI is
        // cropped directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startActivityForResult(intent.setAction(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE), 1);
        } else {
            startActivityForResult(intent.setAction(Intent.ACTION_GET_CONTENT), 2);
        }
    }

    /**
     * 注册个人信息编辑监听
     */
    private void registerEditReceiver() {
        // Listens for both result actions. It is registered in onCreate and unregistered in
        // onDestroy through BroadcastUtil.
        receiver = new EditInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("edit_info_fail");
        filter.addAction("edit_info_success");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    /**
     * 显示用户基本信息
     */
    private void fillUserInfo() {
        // The default image covers both loading and failure until uploadHeadImage supplies a URL.
        headImage.setDefaultImageResId(R.mipmap.ic_member_head_def);
        headImage.setErrorImageResId(R.mipmap.ic_member_head_def);
        if (MyApplication.instance.pushSetting != null) {
            if (MyApplication.instance.pushSetting.userType == 2) {
                passwordRow.setVisibility(View.GONE);
            }
            // 修改密码是否显示
            else if (MyApplication.instance.pushSetting.userType == 1) {
                passwordRow.setVisibility(View.VISIBLE);
            } else {
                passwordRow.setVisibility(View.GONE);
            }

            // The account shown is the account name if it is non-empty, else the mobile number if
            // that is non-empty, else the mail address.
            if (TextUtils.isEmpty(MyApplication.instance.pushSetting.memberAccount)) {
                if (TextUtils.isEmpty(MyApplication.instance.pushSetting.memberMobile)) {
                    PriceValidator.setTextOrEmpty(accountText,MyApplication.instance.pushSetting.memberMail);
                } else {
                    PriceValidator.setTextOrEmpty(accountText, MyApplication.instance.pushSetting.memberMobile);
                }
            } else {
                PriceValidator.setTextOrEmpty(accountText, MyApplication.instance.pushSetting.memberAccount);
            }

            PriceValidator.setTextOrEmpty(nickNameText, MyApplication.instance.pushSetting.memberNickname);

            if (MyApplication.instance.pushSetting.birthday == 0L) {
                birthdayText.setText("");
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                PriceValidator.setTextOrEmpty(birthdayText, sdf.format(new Date(MyApplication.instance.pushSetting.birthday)));
            }

            if (MyApplication.instance.pushSetting.province <= 0) {
                PriceValidator.setTextOrEmpty(provinceText, "");
            } else {
                PriceValidator.setTextOrEmpty(provinceText, provinces[MyApplication.instance.pushSetting.province - 1]);
            }

            if (MyApplication.instance.pushSetting.memberGender == 1) {
                genderText.setText(getResources().getString(R.string.sts_15010));
            } else if (MyApplication.instance.pushSetting.memberGender == 2) {
                genderText.setText(getResources().getString(R.string.sts_15013));
            } else {
                genderText.setText("");
            }
        }
    }

    /**
     * 初始化变量
     */
    private void initVal() {
        // Must run before any picker or crop flow, since those use the URIs, headSize and
        // provinces. It needs hostActivity already set.
        cameraUri = Uri.fromFile(CacheFileUtil.getTempHeadImgFile());
        cropUri = Uri.fromFile(CacheFileUtil.getCropHeadImgFile());
        headSize = hostActivity.getResources().getDimensionPixelSize(R.dimen.personal_iv_user_head_size);
        provinces = hostActivity.getResources().getStringArray(R.array.province);
    }

    /**
     * 重绑各弹窗的callback
     */
    private void restoreDialogCallbacks() {
        // Dialogs still shown under these tags are reattached to this instance, so their results
        // reach the views bound in this onCreateView. The casts rely on each tag being used only
        // by its matching dialog type.
        Fragment headDialogFragment = fragmentManager.findFragmentByTag(headTag);
        Fragment genderDialogFragment = fragmentManager.findFragmentByTag(genderTag);
        Fragment dateDialogFragment = fragmentManager.findFragmentByTag(dateTag);
        Fragment provinceDialogFragment = fragmentManager.findFragmentByTag(provinceTag);

        // 头像选择Dialog
        if (headDialogFragment != null) {
            ((HeadPickerDialog) headDialogFragment).setListener(this);
        }
        // 性别选择Dialog
        if (genderDialogFragment != null) {
            ((GenderPickerDialog) genderDialogFragment).setListener(this);
        }
        // 生日选择Dialog
        if (dateDialogFragment != null) {
            ((BirthdayPickerDialog) dateDialogFragment).setListener(this);
        }
        // 省直辖市选择Dialog
        if (provinceDialogFragment != null) {
            ((ProvincePickerDialog) provinceDialogFragment).setCallback(this);
        }
    }

    /**
     * 绑定点击响应
     */
    private void bindClickListeners() {
        nickNameRow.setOnClickListener(this);
        birthdayRow.setOnClickListener(this);
        genderRow.setOnClickListener(this);
        provinceRow.setOnClickListener(this);
        passwordRow.setOnClickListener(this);
        headRow.setOnClickListener(this);
        // A back tap on the title bar is passed on only when a titleBarListener has been set.
        titleBar.setPTFLis(new PopupFragmentTitle.PopupFragmentTitleListener() {

            @Override
            public void onTitleBackClick() {
                if (titleBarListener != null) {
                    titleBarListener.onBack();
                }
            }
        });
    }

    /**
     * 显示头像选择popup
     */
    private void showHeadPicker() {
        // Each picker is created fresh, given this fragment as its listener and shown under its
        // tag, so restoreDialogCallbacks can find it again later.
        HeadPickerDialog headPickerDialog = HeadPickerDialog.newInstance();
        headPickerDialog.setListener(this);
        headPickerDialog.show(fragmentManager, headTag);
    }

    /**
     * 显示性别选择popup
     */
    private void showGenderPicker() {
        GenderPickerDialog genderPickerDialog = GenderPickerDialog.newInstance();
        genderPickerDialog.setListener(this);
        genderPickerDialog.show(fragmentManager, genderTag);
    }

    /**
     * 显示生日选择popup
     */
    private void showBirthdayPicker() {
        BirthdayPickerDialog birthdayPickerDialog = BirthdayPickerDialog.newInstance();
        birthdayPickerDialog.setListener(this);
        birthdayPickerDialog.show(fragmentManager, dateTag);
    }

    /**
     * 显示省直辖市选择popup
     */
    private void showProvincePicker() {
        ProvincePickerDialog provincePickerDialog = ProvincePickerDialog.newInstance();
        provincePickerDialog.setCallback(this);
        provincePickerDialog.show(fragmentManager, provinceTag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result ends the flow, with nothing cropped or uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 1) {
            // Document-picker URIs are turned into a file path first. If that returns null, the
            // user sees sts_14023 and no crop starts.
            String path = FileUriUtils.getPath(MyApplication.instance, data.getData());
            if (path != null) {
                startCrop(Uri.fromFile(new File(path)));
            } else {
                Toast.makeText(hostActivity, R.string.sts_14023, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            startCrop(data.getData());
        } else if (requestCode == 3) {
            startCrop(cameraUri);
        } else if (requestCode == 4) {
            // The crop output was written to cropUri, so it is read from there rather than from
            // data.
            uploadCroppedBitmap(cropUri);
        }
    }
}
