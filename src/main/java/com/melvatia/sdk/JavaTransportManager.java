/*
 * Java-side TransportManager that hands each request to background tasks, each guarded by a
 * SwitchConfig switch. Speed and FPS work goes through TaskRunner.runTransportTask to
 * SpeedTransport, while status and address updates go through TaskRunner.runStatusTask to
 * GameStatusManager. When both switches are on, one call feeds both. A call whose switch is off is
 * logged as an error and dropped. The getters read GameStatusManager directly on the calling
 * thread.
 */
package com.melvatia.sdk;

import android.text.TextUtils;

import java.util.Arrays;

public class JavaTransportManager implements TransportManager {
    /**
     * Static, so it is shared by every instance, and initTransport does its work at most once
     * however many instances call it.
     */
    private static boolean initialized = false;

    @Override
    public void updateSpeedAndVpnIp() {
        // Any nonzero transport switch enables this branch, and zero only logs.
        if(SwitchConfig.getTransportSwitch() != 0) {
            TaskRunner.runTransportTask(new Runnable() {
                @Override
                public void run() {
                    SpeedTransport.getInstance().updateSpeedIp();
                }
            });
        } else {
            SdkLogger.error("transportInfo not updateSpeedIp for switch close");
        }
        // Checked on its own, so either, both or neither task may run.
        if(SwitchConfig.isGameStatusEnabled()) {
            TaskRunner.runStatusTask(new Runnable() {
                @Override
                public void run() {
                    GameStatusManager.getInstance().updateVpnIp();
                }
            });
        } else {
            SdkLogger.error("requestGameStatus not update vpnIp for switch close");
        }
    }

    @Override
    public void updateAssistFilterConfig(final String filterConfig) {
        // filterConfig is final so the anonymous Runnable can capture it.
        if (SwitchConfig.isGameStatusEnabled()) {
            TaskRunner.runStatusTask(new Runnable() {
                @Override
                public void run() {
                    GameStatusManager.getInstance().updateAssistFilterConfig(filterConfig);
                }
            });
        } else {
            SdkLogger.error("requestGameStatus not update assist filter config for switch close");
        }
    }

    @Override
    public void endSpeed(final String msg) {
        if(SwitchConfig.getTransportSwitch() != 0) {
            TaskRunner.runTransportTask(new Runnable() {
                @Override
                public void run() {
                    SpeedTransport.getInstance().endSpeed(msg);
                }
            });
        } else {
            SdkLogger.error("transportInfo EndSpeed failed for switch close, msg:" + msg);
        }
        if(SwitchConfig.isGameStatusEnabled()) {
            // The timestamp is taken at call time, before the task is handed off, so it marks when
            // endSpeed was called rather than when the task runs. endSpeed sends type 102 and
            // startSpeed sends 101.
            final String timeStamp = String.valueOf(System.currentTimeMillis());
            TaskRunner.runStatusTask(new Runnable() {
                @Override
                public void run() {
                    GameStatusManager.getInstance().requestGameStatus(102, msg, timeStamp);
                }
            });
        } else {
            SdkLogger.error("requestGameStatus failed for switch close, msgType:102, msg:" + msg);
        }
    }

    @Override
    public void initTransport() {
        // Check-then-set: after the first call, later calls do nothing.
        if (!initialized) {
            initialized = true;
            updateSpeedAndVpnIp();
        }
    }

    @Override
    public String getIpPort() {
        return GameStatusManager.getInstance().getIpPort();
    }

    @Override
    public String getRecordString() {
        return GameStatusManager.getInstance().getRecordString();
    }

    // Collects every run of digits in the string as an int
    private static int[] parseIntArray(String str) {
        // Example: "12,-34 x5" splits on non-digits into "12", "", "34", "", "5", and gives [12,
        // 34, 5]. Minus signs are lost, and a run beyond int range makes Integer.parseInt throw
        // NumberFormatException.
        if(TextUtils.isEmpty(str)) {
            return new int[0];
        }
        String[] strs = str.split("\\D");
        int intsSize = 0;
        // Sized by the piece count as an upper bound, then trimmed to the filled length by copyOf.
        int[] ints = new int[strs.length];
        for (String s : strs) {
            s = s.trim();
            if(TextUtils.isEmpty(s)) {
                continue;
            }
            ints[intsSize++] = Integer.parseInt(s);
        }
        if(0 == intsSize) {
            return new int[0];
        }
        return Arrays.copyOf(ints, intsSize);
    }

    @Override
    public void updateServerIp() {
        if(SwitchConfig.isGameStatusEnabled()) {
            TaskRunner.runStatusTask(new Runnable() {
                @Override
                public void run() {
                    GameStatusManager.getInstance().updateServerIp();
                }
            });
        } else {
            SdkLogger.error("requestGameStatus not update server ip for switch close");
        }
    }

    @Override
    public void transportInfo(final int msgType, String msg) {
        // A null msg becomes "" for both tasks and the error logs, while the info log just below
        // still prints the raw value.
        final String msgOrEmpty = msg != null ? msg : "";
        SdkLogger.info("JavaTransportManager transportInfo msgType" + msgType + ", msg:" + msg);
        if (SwitchConfig.getTransportSwitch() != 0) {
            TaskRunner.runTransportTask(new Runnable() {
                @Override
                public void run() {
                    SpeedTransport.getInstance().transportInfo(msgType, msgOrEmpty);
                }
            });
        } else {
            SdkLogger.error("transportInfo failed for transport switch close, msgType:" +
                    msgType + ", msg:" + msgOrEmpty);
        }

        if (SwitchConfig.isGameStatusEnabled()) {
            final String timeStamp = String.valueOf(System.currentTimeMillis());
            TaskRunner.runStatusTask(new Runnable() {
                @Override
                public void run() {
                    GameStatusManager.getInstance().requestGameStatus(msgType, msgOrEmpty, timeStamp);
                }
            });
        } else {
            SdkLogger.error("requestGameStatus failed for switch close, msgType:" +
                    msgType + ", msg:" + msgOrEmpty);
        }
    }

    @Override
    public int getErrorCode() {
        return GameStatusManager.getInstance().getErrorCode();
    }

    @Override
    public void transportFpsMoveClick(final String left, final String right, final String jump) {
        // Uses its own in-time FPS switch, and no status task is sent. The three strings are
        // parsed inside the task, on TaskRunner's side, not on the caller's thread.
        if (SwitchConfig.getInTimeFpsSwitch() != 0) {
            TaskRunner.runTransportTask(new Runnable() {
                @Override
                public void run() {
                    SpeedTransport.getInstance().transportFpsMoveClick(parseIntArray(left), parseIntArray(right), parseIntArray(jump));
                }
            });
        } else {
            SdkLogger.error("transportInfo FpsMoveClick failed for intimefps switch close");
        }
    }

    @Override
    public void startSpeed(final String msg) {
        if(SwitchConfig.getTransportSwitch() != 0) {
            TaskRunner.runTransportTask(new Runnable() {
                @Override
                public void run() {
                    SpeedTransport.getInstance().startSpeed(msg);
                }
            });
        } else {
            SdkLogger.error("transportInfo StartSpeed failed for switch close, msg:" + msg);
        }
        if (SwitchConfig.isGameStatusEnabled()) {
            final String timeStamp = String.valueOf(System.currentTimeMillis());
            TaskRunner.runStatusTask(new Runnable() {
                @Override
                public void run() {
                    GameStatusManager.getInstance().requestGameStatus(101, msg, timeStamp);
                }
            });
        } else {
            SdkLogger.error("requestGameStatus failed for switch close, msgType:101, msg:" + msg);
        }
    }
}
