/*
 * Runs the gateway session screen. onCreate reads the session settings from the launching intent,
 * builds the session options once from them plus two stored switches, and takes the TrroField
 * singleton. onResume registers this activity as the listener and calls startTrro;
 * onPermissionGranted calls it too. Once checkPermission passes, startTrro runs init and start on
 * a worker thread with the video view. onPause clears the listener, so callbacks arrive only
 * between resume and pause, and onDestroy stops the field. Control messages are shown in a toast
 * and sent back, and the button sends a fixed message.
 */
package com.tencent.trro.gateway.example;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.trro.api.TrroField;
import com.tencent.trro.api.TrroFieldListener;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

public class TrroGatewayActivity extends TRTCBaseActivity implements TrroFieldListener {
    private static final String TAG = "GatewayActivity";
    /**
     * Built once in onCreate and later read on the worker thread that startTrro spawns.
     */
    private TrroOptions          mOptions;
    private TrroField           mTrroField;
    private TXCloudVideoView     txCloudVideoView;
    private Button               mSendMsgButton;
    private String        mDeviceId;
    private String        mProjectId;
    private String        mPassword;
    private String        mServerUrl;
    private String        mRtcUrl;
    /**
     * Index into initOption's size switch; 0 when the intent carries no resolution extra.
     */
    private int         mResolution;
    private int         mCamera;
    private String        mCloudMode;
    private int         mFecRate;
    private boolean       mStarted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUI();
        getSupportActionBar().hide();
        // Keeps the display awake while this window is visible, so the screen does not turn off
        // during a long stream.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Order matters: initOption reads the fields that handleIntent fills, so the intent must
        // be parsed first.
        handleIntent();
        mOptions = initOption();
        mTrroField = TrroField.getInstance();
    }

    private void initUI() {
        mSendMsgButton = findViewById(R.id.btn_send_msg);
        mSendMsgButton.setOnClickListener(v -> {
            // Each click starts its own thread, so the send runs off the UI thread.
            new Thread(() -> {
                mTrroField.sendControlData("Hi  I am gateway");
            }).start();
        });
        txCloudVideoView = findViewById(R.id.txcvv_main);

    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Device id, project id and password are required; if any extra is absent, finish() is
            // called.
            if (intent.getStringExtra(Constant.DEVICE_ID) != null) {
                mDeviceId = intent.getStringExtra(Constant.DEVICE_ID);
            } else finish();

            if (intent.getStringExtra(Constant.PROJECT_ID) != null) {
                mProjectId = intent.getStringExtra(Constant.PROJECT_ID);
            } else finish();

            if (intent.getStringExtra(Constant.PASSWORD) != null) {
                mPassword = intent.getStringExtra(Constant.PASSWORD);
            } else finish();

            // Server and RTC addresses are optional here; initOption reads them only outside
            // public mode.
            if (intent.getStringExtra(Constant.SERVER_URL) != null) {
                mServerUrl = intent.getStringExtra(Constant.SERVER_URL);
            }

            if (intent.getStringExtra(Constant.RTC_URL) != null) {
                mRtcUrl = intent.getStringExtra(Constant.RTC_URL);
            }

            if (intent.getStringExtra(Constant.CLOUD_MODE) != null) {
                mCloudMode = intent.getStringExtra(Constant.CLOUD_MODE);
            }
            // Absent int extras become 0: resolution 0 gives 360x480, camera 0, and FEC rate 0
            // turns FEC off.
            mResolution = intent.getIntExtra(Constant.RESOLUTION, 0);
            mCamera = intent.getIntExtra(Constant.CAMERA, 0);
            mFecRate = intent.getIntExtra(Constant.FEC, 0);


        }
    }

    private TrroOptions initOption() {
        int width;
        int height;
        Log.i(TAG, "initTrro:" + mResolution);
        // Portrait stream size for the selected resolution index
        switch (mResolution) {
            case 0: width = 360; height = 480;break;
            case 1: width = 360; height = 640;break;
            case 2: width = 480; height = 640;break;
            case 4: width = 1080; height = 1920;break;
            // Index 3 has no case of its own and, like any other unlisted index, falls here: 3
            // gives 720x1280.
            default: width = 720; height = 1280; break;
        }

        // One stored switch drives three options: audio enable, external audio and audio receive
        // all get the same value.
        int audioEnable = TrroSP.getAudioSwitch(this) ? TrroOptions.AUDIO_ENABLE : TrroOptions.AUDIO_DISABLE;

        String encoderProtocol = TrroSP.getHardwareEncoderSwitch(this)
                ? TrroOptions.PROTOCOL_HARDWARE_ENCODER : TrroOptions.PROTOCOL_SOFTWARE_ENCODER;
        // Always a single stream at a fixed 2000 bps and 20 fps; only the size, camera and encoder
        // protocol vary.
        TrroOptions.StreamsConfig streamsConfig = new TrroOptions.StreamsConfig.Builder()
                .bps(2000)
                .width(width)
                .height(height)
                .camera(mCamera)
                .fps(20)
                .protocol(encoderProtocol)
                .build();

        // Public mode authenticates with project id and password. Any other mode passes neither
        // and instead sets SDK mode "server" with explicit server and RTC addresses.
        if (mCloudMode.equals(Constant.PUBLIC_MODE)) {
            return new TrroOptions.Builder()
                    .deviceId(mDeviceId)
                    .deviceName("vin234")
                    .projectid(mProjectId)
                    .password(mPassword)
                    .logEnable(2)
                    .cloudMode(mCloudMode)
                    .audioEnable(audioEnable)
                    .audioExternal(audioEnable)
                    .audioReceive(audioEnable)
                    .fecEnable(mFecRate > 0 ? TrroOptions.FEC_ENABLE : TrroOptions.FEC_DISABLE)
                    .downFecRate(mFecRate)
                    .streamConfigs(new TrroOptions.StreamsConfig[] {streamsConfig})
                    .build();
        } else {
            return new TrroOptions.Builder()
                    .deviceId(mDeviceId)
                    .cloudMode(mCloudMode)
                    .deviceName("vin234")
                    .logEnable(2)
                    .audioEnable(audioEnable)
                    .audioExternal(audioEnable)
                    .audioReceive(audioEnable)
                    .setSdkMode("server")
                    .fecEnable(mFecRate > 0 ? TrroOptions.FEC_ENABLE : TrroOptions.FEC_DISABLE)
                    .downFecRate(mFecRate)
                    .streamConfigs(new TrroOptions.StreamsConfig[] {streamsConfig})
                    .serverIp(mServerUrl.split(":")[0]).serverPort(Integer.parseInt
                            (mServerUrl.split(":")[1]))
                    .rtcServerIp(mRtcUrl.split(":")[0]).rtcServerPort(Integer.parseInt
                            (mRtcUrl.split(":")[1])).build();
        }
    }

    /**
     * Does nothing without permission. It is called from both onResume and onPermissionGranted, so
     * mStarted lets init and start run only once for one activity.
     */
    private void startTrro() {
        if (mStarted) {
            return;
        }
        if (!checkPermission()) {
            Log.w(TAG, "no permission");
            return;
        }
        // Set only after the permission check passes, so a denied attempt leaves the flag clear
        // and a later call can still start.
        mStarted = true;

        // Init and start run in that order on one worker thread; start then renders into
        // txCloudVideoView.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "initJson: " + mTrroField.initWithOptions(getApplicationContext(), mOptions));

                Log.i(TAG, "Gateway start: " + mTrroField.start(txCloudVideoView));
            }
        }).start();
    }

    @Override
    protected void onPermissionGranted() {
        startTrro();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume because onPause clears it.
        mTrroField.setListener(this);
        startTrro();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops callbacks, and the toasts and echoes they cause, from reaching a paused activity.
        mTrroField.setListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The field is stopped only here, so a paused activity keeps streaming until it is
        // destroyed.
        mTrroField.stop();
    }

    @Override
    public void onError(int code, String data) {
        // Errors are only logged; no retry or teardown follows.
        Log.d(TAG, "onError: " + code + "," + data);
    }

    @Override
    public void onControlData(String controllerId, String msg, int len, int timestamp) {
        Log.i(TAG, "onControlData:" + controllerId + " msg:" + msg);
        // The toast is posted with runOnUiThread, so this callback does not need to run on the
        // main thread.
        runOnUiThread(() -> Toast.makeText(this,
                "controller_id:" + controllerId + " msg:" + msg + " len:"+ len,
        Toast.LENGTH_SHORT).show());
        // Sends the received message back unchanged, so each controller message gets an echo.
        mTrroField.sendControlData(msg);
    }

    @Override
    public void onLatencyReport(int latency, int vcct) {
        Log.d(TAG, "onLatencyReport: " + latency + ",vcct:" + vcct);
    }

    @Override
    public void onState(int type, int state) {
        Log.d(TAG, "onState: " + type + ", state:" + state);
    }
    @Override
    public void onSignalState(int state) {
        Log.d(TAG, "onSignalState: " + state);
    }

    @Override
    public void onMediaState(int streamId, int fps, int bps, int rtt, long lossPkts, long sendPkts, int stun) {
        // The media and audio reports below only log their counters, e.g. RTT and lost against
        // sent packets.
        Log.d(TAG, "onMediaState: " + streamId + ",fps:" +fps + ",bps:" + bps
                + ",rtt=" + rtt + ",packetsLost" + lossPkts + ",packetsSend" + sendPkts + ",stun" + stun);
    }

    @Override
    public void onAudioState(int streamId, int fps, int bps, int rtt, long lossPkts, long sendPkts, int stun) {
        Log.d(TAG, "onAudioState: " + streamId + ",fps:" +fps + ",bps:" + bps
                + ",rtt=" + rtt + ",packetsLost" + lossPkts + ",packetsSend" + sendPkts + ",stun" + stun);
    }

    @Override
    public void onOperationPermissionRequest(String controllerId, int permission) {
        // The request is only logged; nothing grants or refuses it.
        Log.d(TAG, "onOperationPermissionRequest: " + controllerId + ", permission" + permission);
    }
}
