/*
 * Defines GPU counter ids as consecutive int constants, each equal to GPU_COUNTER_BEGIN plus a
 * fixed offset. The ids therefore form one unbroken range that code can identify and iterate.
 */
package com.belmeno.mgpa.selfadaption;

public class GPUCounterId {
    /**
     * Every id derives from this base, so changing it shifts all 37 counters together, e.g.
     * FragmentCycles is 11701 + 4 = 11705.
     */
    public static final int GPU_COUNTER_BEGIN = 11701;
    /**
     * GpuCycles sits at offset 0, so it has the same value as the base itself; a range check that
     * starts at GPU_COUNTER_BEGIN includes it.
     */
    public static final int GpuCycles = GPU_COUNTER_BEGIN;
    public static final int ComputeCycles = GPU_COUNTER_BEGIN + 1;
    public static final int VertexCycles = GPU_COUNTER_BEGIN + 2;
    public static final int VertexComputeCycles = GPU_COUNTER_BEGIN + 3;
    public static final int FragmentCycles = GPU_COUNTER_BEGIN + 4;
    public static final int TilerCycles = GPU_COUNTER_BEGIN + 5;
    public static final int ComputeJobs = GPU_COUNTER_BEGIN + 6;
    public static final int VertexJobs = GPU_COUNTER_BEGIN + 7;
    public static final int VertexComputeJobs = GPU_COUNTER_BEGIN + 8;
    public static final int FragmentJobs = GPU_COUNTER_BEGIN + 9;
    public static final int Pixels = GPU_COUNTER_BEGIN + 10;
    public static final int CulledPrimitives = GPU_COUNTER_BEGIN + 11;
    public static final int VisiblePrimitives = GPU_COUNTER_BEGIN + 12;
    public static final int InputPrimitives = GPU_COUNTER_BEGIN + 13;
    public static final int Tiles = GPU_COUNTER_BEGIN + 14;
    public static final int TransactionEliminations = GPU_COUNTER_BEGIN + 15;
    /**
     * Offsets 16 to 19 pair each test count with the matching killed count for the early and late
     * stages.
     */
    public static final int EarlyZTests = GPU_COUNTER_BEGIN + 16;
    public static final int EarlyZKilled = GPU_COUNTER_BEGIN + 17;
    public static final int LateZTests = GPU_COUNTER_BEGIN + 18;
    public static final int LateZKilled = GPU_COUNTER_BEGIN + 19;
    public static final int Instructions = GPU_COUNTER_BEGIN + 20;
    public static final int DivergedInstructions = GPU_COUNTER_BEGIN + 21;
    public static final int ShaderComputeCycles = GPU_COUNTER_BEGIN + 22;
    public static final int ShaderFragmentCycles = GPU_COUNTER_BEGIN + 23;
    public static final int ShaderCycles = GPU_COUNTER_BEGIN + 24;
    public static final int ShaderArithmeticCycles = GPU_COUNTER_BEGIN + 25;
    public static final int ShaderInterpolatorCycles = GPU_COUNTER_BEGIN + 26;
    public static final int ShaderLoadStoreCycles = GPU_COUNTER_BEGIN + 27;
    public static final int ShaderTextureCycles = GPU_COUNTER_BEGIN + 28;
    /**
     * The cache and external memory counters fill offsets 29 to 36, with read and write counts
     * kept next to each other.
     */
    public static final int CacheReadLookups = GPU_COUNTER_BEGIN + 29;
    public static final int CacheWriteLookups = GPU_COUNTER_BEGIN + 30;
    public static final int ExternalMemoryReadAccesses = GPU_COUNTER_BEGIN + 31;
    public static final int ExternalMemoryWriteAccesses = GPU_COUNTER_BEGIN + 32;
    public static final int ExternalMemoryReadStalls = GPU_COUNTER_BEGIN + 33;
    public static final int ExternalMemoryWriteStalls = GPU_COUNTER_BEGIN + 34;
    public static final int ExternalMemoryReadBytes = GPU_COUNTER_BEGIN + 35;
    /**
     * Last counter, at offset 36, i.e. 11701 + 36 = 11737, so the ids run without gaps from 11701
     * to 11737; no two constants share an offset, so each id names exactly one counter.
     */
    public static final int ExternalMemoryWriteBytes = GPU_COUNTER_BEGIN + 36;
}
