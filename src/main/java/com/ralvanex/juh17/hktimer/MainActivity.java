/*
 * Runs a guided breathing timer: the user picks a starting breath length, a target breath length,
 * a session length and a ramp time from list dialogs, and Start turns those labels into
 * millisecond state. A Handler re-posts itself every 100 ms and subtracts the real elapsed
 * wall-clock time from several countdowns: the session remainder, a one-second beat counter, the
 * position inside the current inhale-exhale cycle and the ramp step counter. Each beat plays an
 * inhale or exhale tone. The breath length grows by one second per ramp step until it equals the
 * target, and a completion tone ends the session. Stop and onDestroy clear pending messages, and
 * onDestroy also releases the SoundPool.
 */
package com.ralvanex.juh17.hktimer;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    /**
     * True from Start until Stop or the end of the session; the start button's click handler
     * branches on it.
     */
    boolean isStart = false;
    /**
     * Number of breath-length choices, labelled 2 to 121 seconds.
     */
    int maxIntervalTime = 120;
    int maxMeditationTime = 600;
    /**
     * Session and ramp choices step by this many minutes, so 600 / 5 gives 120 entries from 5 to
     * 600 minutes.
     */
    int multiplyMeditationTime = 5;

    /**
     * Milliseconds until the next beat; Start sets it to 0 so the first tick sounds at once.
     */
    long secondCounter = 1000;
    /**
     * Milliseconds left in the current inhale-exhale cycle, lowered by 1000 on each beat.
     */
    int intervalCounter = 0;
    /**
     * Length of the cycle in progress, fixed at twice the breath length when that cycle began; its
     * half separates inhale beats from exhale beats.
     */
    int currentIntervalTime = 2000;
    long remainTime = 0;
    long oldTime = 0;
    int nowIntervalTime = 2000;     //nowInterval 기본 2초
    int destIntervalTime = 3000;    //최종 목적지 구간 interval
    /**
     * Milliseconds until the breath length next grows by one second; it is refilled from
     * upIntervalTime after each step.
     */
    long upIntervalCounter = 0;
    long upIntervalTime = 0;

    private Button intervalButton;
    private Button meditationTimeButton;
    private Button startButton;
    private TextView infoIntervalTime;
    private TextView infoIntervalCount;
    private Button destIntervalButton;
    private Button upIntervalButton;
    private TextView selectedInterval;
    private TextView selectedMeditationTime;
    private TextView selectedDestInterval;
    private TextView selectedUpIntervalTime;

    private String[] intervalList;
    private String[] meditationTimeList;

    SoundPool soundManager;
    /**
     * Sound IDs returned by SoundPool.load and passed to play.
     */
    int inhaleSound, exhaleSound, doneSound;

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The display shows the remainder before this tick's elapsed time is subtracted, e.g.
            // 65000 ms gives 65 s, shown as 00 : 01 : 05.
            int amountTime = (int) remainTime / 1000;
            int hour = amountTime / 3600;
            int min = amountTime % 3600 / 60;
            int sec = amountTime % 60;

            String strTime = String.format("%02d : %02d : %02d", hour, min, sec);    //HH:mm:ss 형태로 출력

            infoIntervalCount.setText(strTime);
            long current = System.currentTimeMillis();

            // Measuring real elapsed time instead of assuming 100 ms keeps every countdown
            // accurate when a message is delivered late.
            long elapsedTime = current - oldTime;
            remainTime = remainTime - elapsedTime;

            oldTime = current;

            // The ramp runs only while the breath length is below the target; both are whole
            // seconds in ms, so it stops exactly at the target.
            if (nowIntervalTime < destIntervalTime) {
                upIntervalCounter = upIntervalCounter - elapsedTime;
                if (upIntervalCounter <= 0) {
                    nowIntervalTime = nowIntervalTime + 1000;
                    infoIntervalTime.setText("호흡 " + Integer.toString((int) (nowIntervalTime * 0.001f)) + "초");
                    upIntervalCounter = upIntervalTime;
                }
            }

            // Returning without posting another message ends the tick loop.
            if (remainTime <= 0) {
                infoIntervalTime.setText("");
                infoIntervalCount.setText("");
                mHandler.removeMessages(0);   //핸들러 메세지 Q초기화
                soundManager.play(doneSound, 1, 1, 0, 0, 1);
                isStart = false;
                startButton.setText("Start");
                return;
            } else {
                // A beat falls due roughly once per 1000 ms of elapsed time.
                secondCounter = secondCounter - elapsedTime;
                if (secondCounter <= 0) {
                    // At a cycle boundary, the next cycle takes the breath length as it stands
                    // now, so a ramp step takes effect only from the following cycle; the
                    // completion tone also marks a cycle that is longer than the last.
                    if (intervalCounter <= 0) {
                        if (nowIntervalTime * 2 > currentIntervalTime) {
                            soundManager.play(doneSound, 1, 1, 0, 0, 1);
                        }
                        intervalCounter = nowIntervalTime * 2;
                        currentIntervalTime = nowIntervalTime * 2;
                    }

                    // With a 3 s breath the cycle is 6000 ms: counters 6000, 5000 and 4000 are
                    // above 3000 and sound inhale, while 3000, 2000 and 1000 sound exhale, then
                    // the cycle restarts.
                    if (intervalCounter - 50 > currentIntervalTime / 2) {
                        soundManager.play(inhaleSound, 1, 1, 0, 0, 1);
                    } else {
                        soundManager.play(exhaleSound, 1, 1, 0, 0, 1);
                    }
                    // Adding 1000 instead of resetting keeps any overshoot, so a beat reached at
                    // -30 leaves 970 ms until the next one and beats do not drift.
                    secondCounter = secondCounter + 1000;
                    intervalCounter = intervalCounter - 1000;
                }
                mHandler.sendEmptyMessageDelayed(0, 100);
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        intervalButton = findViewById(R.id.intervalTimeList);
        meditationTimeButton = findViewById(R.id.MeditationTimeList);
        startButton = findViewById(R.id.startButton);
        selectedInterval = findViewById(R.id.selectedIntervalTime);
        selectedMeditationTime = findViewById(R.id.selectedMeditationTime);
        infoIntervalTime = findViewById(R.id.infoIntervalTime);
        infoIntervalCount = findViewById(R.id.infoIntervalCount);
        destIntervalButton = findViewById(R.id.destIntervalList);
        upIntervalButton = findViewById(R.id.upIntervalTimeList);
        selectedDestInterval = findViewById(R.id.selectedDestInterval);
        selectedUpIntervalTime = findViewById(R.id.selectedUpIntervalTime);

        // Up to three streams can play at once on the music stream.
        soundManager = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        inhaleSound = soundManager.load(this, R.raw.a_sharp_louder, 1);
        exhaleSound = soundManager.load(this, R.raw.grave_louder, 1);
        doneSound = soundManager.load(this, R.raw.done2, 1);

        // The list index i maps to i + 2 seconds, so index 0 is the 2-second minimum.
        intervalList = new String[maxIntervalTime];
        for (int i = 0; i < maxIntervalTime; i++) {
            intervalList[i] = Integer.toString(i + 2) + "초";
        }

        meditationTimeList = new String[maxMeditationTime / multiplyMeditationTime];
        for (int i = 0; i < maxMeditationTime / multiplyMeditationTime; i++) {
            meditationTimeList[i] = Integer.toString((i + 1) * multiplyMeditationTime) + "분";
        }


        intervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("호흡 시작 초수를 선택하세요.");
                builder.setItems(intervalList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selectedInterval.setText(intervalList[i]);
                        // Labels are parsed by dropping their last character, the unit, so each
                        // one must be digits followed by exactly one unit character. A start above
                        // the chosen target is replaced by the target.
                        int destInterval = Integer.parseInt(selectedDestInterval.getText().toString().substring(0, selectedDestInterval.getText().toString().length() - 1));
                        if (destInterval < Integer.parseInt(selectedInterval.getText().toString().substring(0, selectedInterval.getText().length() - 1))) {
                            selectedInterval.setText(selectedDestInterval.getText());
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        destIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("최종 목표 초수를 선택하세요.");
                builder.setItems(intervalList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selectedDestInterval.setText(intervalList[i]);
                        // The target is not allowed below the start: picking 3 s while the start
                        // is 5 s sets the target to 5 s.
                        int startInterval = Integer.parseInt(selectedInterval.getText().toString().substring(0, selectedInterval.getText().toString().length() - 1));
                        if (startInterval > Integer.parseInt(selectedDestInterval.getText().toString().substring(0, selectedDestInterval.getText().length() - 1))) {
                            selectedDestInterval.setText(selectedInterval.getText());
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        });

        meditationTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("수련 시간을 선택해주세요.");
                builder.setItems(meditationTimeList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selectedMeditationTime.setText(meditationTimeList[i]);
                        // The session is not allowed to be shorter than the ramp time; a shorter
                        // pick is replaced by the ramp time.
                        int upIntervalTime = Integer.parseInt(selectedUpIntervalTime.getText().toString().substring(0, selectedUpIntervalTime.getText().toString().length() - 1));
                        if(upIntervalTime > Integer.parseInt(selectedMeditationTime.getText().toString().substring(0, selectedMeditationTime.getText().length() - 1))) {
                            selectedMeditationTime.setText(selectedUpIntervalTime.getText());
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        upIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("높이기 시간을 선택해주세요.");
                builder.setItems(meditationTimeList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selectedUpIntervalTime.setText(meditationTimeList[i]);
                        // The ramp time is capped at the session length, so the target can be
                        // reached within the session.
                        int meditationTime = Integer.parseInt(selectedMeditationTime.getText().toString().substring(0, selectedMeditationTime.getText().toString().length() - 1));
                        if(meditationTime < Integer.parseInt(selectedUpIntervalTime.getText().toString().substring(0, selectedUpIntervalTime.getText().length() - 1))) {
                            selectedUpIntervalTime.setText(selectedMeditationTime.getText());
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strInteger = null;

                if (!isStart) {
                    isStart = true;
                    startButton.setText("Stop");
                    strInteger = selectedInterval.getText().toString();
                    // The seconds label becomes milliseconds, e.g. "4초" gives 4000.
                    nowIntervalTime = Integer.parseInt(strInteger.substring(0, strInteger.length() - 1)) * 1000;
                    infoIntervalTime.setText("호흡 " + Integer.toString((int) (nowIntervalTime * 0.001f)) + "초");
                    oldTime = System.currentTimeMillis();
                    strInteger = selectedMeditationTime.getText().toString();
                    // Minutes become milliseconds; 600 minutes gives 36,000,000, which fits in an
                    // int.
                    remainTime = Integer.parseInt(strInteger.substring(0, strInteger.length() - 1)) * 60 * 1000;
                    // The first cycle starts full and the beat counter starts empty, so the first
                    // tick plays an inhale tone immediately.
                    intervalCounter = nowIntervalTime * 2;
                    currentIntervalTime = nowIntervalTime * 2;
                    secondCounter = 0;
                    destIntervalTime = Integer.parseInt(selectedDestInterval.getText().toString().substring(0, selectedDestInterval.getText().toString().length() -1));
                    destIntervalTime = destIntervalTime * 1000;
                    strInteger = selectedUpIntervalTime.getText().toString();
                    // The ramp time in ms, computed in int arithmetic before widening to long; the
                    // 600-minute maximum still fits.
                    long upIntervaltimeMS = Integer.parseInt(strInteger.substring(0, strInteger.length() - 1)) * 60 * 1000;
                    if (destIntervalTime > nowIntervalTime) {
                        // One ramp step is spread per second of difference: a 10-minute ramp from
                        // 3 s to 6 s gives 600000 / 3000 = 200, times 1000 is 200000 ms, so one
                        // step every 200 s and the target after 600 s. The division truncates
                        // before the multiply.
                        upIntervalTime = upIntervaltimeMS / (destIntervalTime - nowIntervalTime) * 1000;
                    } else {
                        // With no gap to close the ramp branch never runs, so the session length
                        // is used only to give the counter a value.
                        upIntervalTime = remainTime;
                    }
                    upIntervalCounter = upIntervalTime;
                    soundManager.play(doneSound, 1, 1, 0, 0, 1);
                    // The first tick runs as soon as the queue reaches it, and each tick then
                    // schedules the next.
                    mHandler.sendEmptyMessage(0);
                } else {
                    isStart = false;
                    startButton.setText("Start");
                    infoIntervalTime.setText("");
                    infoIntervalCount.setText("");
                    // Dropping the queued message stops the loop, because only a running tick
                    // posts the next one.
                    mHandler.removeMessages(0);   //핸들러 메세지 Q초기화
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A session ends with its screen: no more ticks, and the sounds are freed.
        mHandler.removeMessages(0);   //핸들러 메세지 Q초기화
        // Messages are removed first so that no tick plays a sound on a pool that has already been
        // released.
        soundManager.release();
        super.onDestroy();
    }
}
