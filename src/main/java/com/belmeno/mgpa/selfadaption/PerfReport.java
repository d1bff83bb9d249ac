/*
 * Mutable holder passed to getPerfReport to be filled with CPU and GPU frame times, rates, status,
 * load and performance indices, target fps, frame id and temperature. Every field is a plain int
 * starting at 0, so a field the callee does not set reads as 0, not as a distinct unset marker.
 * toString prints the fields in a different order from their declaration.
 */
package com.belmeno.mgpa.selfadaption;

public class PerfReport {
    public int platformSupport;
    public int cpuFrameTime;
    public int gpuFrameTime;

    public int cpuRate;
    public int gpuRate;

    public int cpuStatus;
    public int gpuStatus;

    public int targetFps;
    public int cpuPerfIndex;
    public int cpuLoadIndex;
    public int gpuPerfIndex;
    public int gpuLoadIndex;

    public int frameId;
    public int curTemperature;

    @Override
    public String toString() {
        // Lists the rates and indices first and platformSupport later, unlike the declaration
        // order.
        return "PerfReport{" +
                "cpuRate=" + cpuRate +
                ", gpuRate=" + gpuRate +
                ", cpuStatus=" + cpuStatus +
                ", gpuStatus=" + gpuStatus +
                ", targetFps=" + targetFps +
                ", cpuPerfIndex=" + cpuPerfIndex +
                ", cpuLoadIndex=" + cpuLoadIndex +
                ", gpuPerfIndex=" + gpuPerfIndex +
                ", gpuLoadIndex=" + gpuLoadIndex +
                ", platformSupport=" + platformSupport +
                ", cpuFrameTime=" + cpuFrameTime +
                ", gpuFrameTime=" + gpuFrameTime +
                ", frameId=" + frameId +
                ", curTemperature=" + curTemperature +
                '}';
        }
}
