/*
 * Entry screen that collects device and connection settings, checks them against the chosen cloud
 * mode, saves them through TrroSP and starts TrroGatewayActivity with them as Intent extras. On
 * creation every input, spinner and switch is prefilled from TrroSP. The options menu switches
 * between public mode, which shows the project ID and password rows, and private mode, which shows
 * the server URL and RTC URL rows. The audio and hardware-encoder switches are saved as soon as
 * they are toggled. The text fields and spinner choices are saved only when the enter button
 * passes validation, just before the next activity starts.
 */
package com.tencent.trro.gateway.example;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class GatewayEnterActivity extends AppCompatActivity {

    private EditText                    mEditInputDeviceId;// 设备id
    private EditText                    mEditInputProjectId;// 项目id
    private EditText                    mEditInputPassword;// 密码
    private EditText                    mEditInputServerUrl;// 服务器URL
    private EditText                    mEditInputRtcUrl;// RTC URL

    /**
     * mResolution and mCamera hold spinner positions, not resolution values. They are sent and
     * saved as positions.
     */
    private int mResolution;// 分辨率
    private int mCamera;// 摄像头
    /**
     * mFecRate holds the chosen FEC item's text parsed as an int and is what goes into the Intent.
     * mFec holds that item's position and is what gets saved, because onCreate restores spinners
     * by position.
     */
    private int mFecRate;// FEC率
    private int mFec;// FEC位置
    private TextView mTitle;// title
    /**
     * Defaults to public and changes only through the options menu. It is not read from saved
     * settings, so validation in startEnterRoom starts in public mode on every launch.
     */
    private String mCloudMode = Constant.PUBLIC_MODE;
    private LinearLayout mLLProjectId, mLLPassword;
    private LinearLayout mLLServerUrl, mLLRtcUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway_activity_enter);
        mTitle = findViewById(R.id.videocall_title);
        mLLProjectId = findViewById(R.id.ll_project_info);
        mLLPassword = findViewById(R.id.ll_password_info);
        mLLServerUrl = findViewById(R.id.ll_url_info);
        mLLRtcUrl = findViewById(R.id.ll_rtc_url_info);

        mEditInputDeviceId = findViewById(R.id.et_input_deviceid);
        mEditInputProjectId = findViewById(R.id.et_input_project_id);
        mEditInputPassword = findViewById(R.id.et_input_password);
        mEditInputServerUrl = findViewById(R.id.et_input_server_url);
        mEditInputRtcUrl = findViewById(R.id.et_input_rtc_url);

        Spinner resolutionSpinner = findViewById(R.id.spinner_video_resolution);
        Spinner cameraSpinner = findViewById(R.id.spinner_camera);
        Spinner fecSpinner = findViewById(R.id.spinner_fec);
        // Spinners are restored to their saved positions before their listeners are attached.
        // Until a listener reports a selection, mResolution, mCamera and mFecRate stay 0.
        resolutionSpinner.setSelection(TrroSP.getResolution(this));
        cameraSpinner.setSelection(TrroSP.getCamera(this));
        fecSpinner.setSelection(TrroSP.getFec(this));

        Switch audioSwitch = findViewById(R.id.audio_switch);
        audioSwitch.setChecked(TrroSP.getAudioSwitch(this));
        // Saved on each toggle rather than in saveSpInfo, so the switch state persists even if the
        // user leaves without entering the room.
        audioSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            TrroSP.setAudioSwitch(this, isChecked);
        });

        Switch hardwareEncoderSwitch = findViewById(R.id.hardware_encoder_switch);
        hardwareEncoderSwitch.setChecked(TrroSP.getHardwareEncoderSwitch(this));
        hardwareEncoderSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            TrroSP.setHardwareEncoderSwitch(this, isChecked);
        });

        findViewById(R.id.btn_enter_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEnterRoom();
            }
        });

        // Tapping the root layout closes the soft keyboard.
        findViewById(R.id.rl_entrance_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInput();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Prefills the text fields from the values that saveSpInfo stored on the last successful
        // entry.
        mEditInputDeviceId.setText(TrroSP.getDeviceId(this));
        mEditInputProjectId.setText(TrroSP.getProjectId(this));
        mEditInputPassword.setText(TrroSP.getPassword(this));
        mEditInputServerUrl.setText(TrroSP.getServerUrl(this));
        mEditInputRtcUrl.setText(TrroSP.getRTCUrl(this));

        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                mResolution = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                mCamera = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        fecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                mFec = position;
                // Parses the displayed item text as an int, so every entry in the FEC array must
                // be a plain integer string, or this throws NumberFormatException.
                mFecRate = Integer.parseInt(fecSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu titles are the mode strings themselves. onOptionsItemSelected passes the chosen
        // title straight to initView, which compares it with these constants.
        menu.add(Constant.PUBLIC_MODE);
        menu.add(Constant.PRIVATE_MODE);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast works because both titles were added as Strings, even though getTitle is
        // declared to return CharSequence.
        String title = (String) item.getTitle();
        initView(title);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets mCloudMode for any title, then runs two separate equality checks. A title matching
     * neither mode updates mCloudMode but leaves the title text and row visibility unchanged.
     */
    private void initView(String cloudMode) {
        mCloudMode = cloudMode;
        if (cloudMode.equals(Constant.PUBLIC_MODE)) {
            mTitle.setText("TRRO网关端示例（Public）");
            mLLProjectId.setVisibility(View.VISIBLE);
            mLLPassword.setVisibility(View.VISIBLE);
            mLLServerUrl.setVisibility(View.GONE);
            mLLRtcUrl.setVisibility(View.GONE);
        }
        if (cloudMode.equals(Constant.PRIVATE_MODE)) {
            mTitle.setText("TRRO网关端示例（Private）");
            mLLProjectId.setVisibility(View.GONE);
            mLLPassword.setVisibility(View.GONE);
            mLLServerUrl.setVisibility(View.VISIBLE);
            mLLRtcUrl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The device ID is always required. In public mode the project ID and password must also be
     * non-blank, and in private mode both URLs must be. For example, in private mode with an empty
     * project ID but both URLs filled in, all checks pass. Each failed check shows a toast and
     * returns without saving anything.
     */
    private void startEnterRoom() {
        if (TextUtils.isEmpty(mEditInputDeviceId.getText().toString().trim())) {// 设备ID
            Toast.makeText(this, "设备ID不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (mCloudMode.equals(Constant.PUBLIC_MODE) && (TextUtils.isEmpty(mEditInputProjectId.getText().toString().trim()) || TextUtils.isEmpty(mEditInputPassword.getText().toString().trim()))) {
            Toast.makeText(this, "project id或password不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        if (mCloudMode.equals(Constant.PRIVATE_MODE) && (TextUtils.isEmpty(mEditInputServerUrl.getText().toString().trim()) || TextUtils.isEmpty(mEditInputRtcUrl.getText().toString().trim()))) {
            Toast.makeText(this, "服务器URL和RTC服务器URL不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        // Every field is sent whatever the mode, including the hidden ones, so the receiver gets
        // empty or stale values for the rows it should ignore. Text values are trimmed the same
        // way as in validation.
        Intent intent = new Intent(this, TrroGatewayActivity.class);
        intent.putExtra(Constant.DEVICE_ID, mEditInputDeviceId.getText().toString().trim());
        intent.putExtra(Constant.PROJECT_ID, mEditInputProjectId.getText().toString().trim());
        intent.putExtra(Constant.PASSWORD, mEditInputPassword.getText().toString().trim());

        intent.putExtra(Constant.RESOLUTION, mResolution);
        intent.putExtra(Constant.CAMERA, mCamera);
        // The FEC extra carries the parsed rate, unlike resolution and camera, which carry
        // positions.
        intent.putExtra(Constant.FEC, mFecRate);
        intent.putExtra(Constant.SERVER_URL, mEditInputServerUrl.getText().toString().trim());
        intent.putExtra(Constant.RTC_URL, mEditInputRtcUrl.getText().toString().trim());
        intent.putExtra(Constant.CLOUD_MODE, mCloudMode);
        // Saving happens only after validation passes and before the activity starts, so a
        // rejected attempt never overwrites the stored values.
        saveSpInfo();
        startActivity(intent);
    }

    private void saveSpInfo() {
        TrroSP.setDeviceId(this, mEditInputDeviceId.getText().toString().trim());
        TrroSP.setProjectId(this, mEditInputProjectId.getText().toString().trim());
        TrroSP.setPassword(this, mEditInputPassword.getText().toString().trim());
        TrroSP.setServerUrl(this, mEditInputServerUrl.getText().toString().trim());
        TrroSP.setRTCUrl(this, mEditInputRtcUrl.getText().toString().trim());
        TrroSP.setResolution(this, mResolution);
        TrroSP.setCamera(this, mCamera);
        // Stores the FEC position rather than the rate so that setSelection in onCreate can
        // restore it directly.
        TrroSP.setFec(this, mFec);
    }

    /**
     * peekDecorView returns null if the window's decor view has not been created yet, and in that
     * case there is nothing to hide.
     */
    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
