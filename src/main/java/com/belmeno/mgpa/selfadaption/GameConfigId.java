/*
 * Integer ids for game settings, grouped by the doc comments into general operations,
 * non-operation features and object count limits. Values sit in the 700s and are not contiguous:
 * general settings use 700–711 and 750–759, count limits use 721–724, and volumetric and ray
 * tracing features use 760–763. Source order does not follow value order, so a new id must be
 * checked against every existing value to avoid a duplicate, not just its neighbours.
 */
package com.belmeno.mgpa.selfadaption;

public class GameConfigId {
    /**
     * ----- General Operation -----
     * 1. FPS Target
     * 2. Resolution Setting
     * 3. Graphic Setting
     */
    public static final int TARGET_FPS = 700;
    public static final int RESOLUTION = 701;
    public static final int MSAA = 702;
    public static final int RENDER_LEVEL = 703;
    public static final int MODEL_LEVEL = 704;
    public static final int OUTLINE = 705;
    public static final int VFX_WATER = 706;
    public static final int DYNAMIC_RES = 707;
    public static final int SCENE_TYPE = 708;
    public static final int VFX_BLOOM = 709;
    public static final int VFX_PARTICLE_LOW_PLAYRATE = 710;
    public static final int VFX_DELAYED_CREATION = 711;
    /**
     * The general group jumps from 711 to 750 here; 721–724 belong to the count limits below.
     */
    public static final int VFX_ANIMATION_LOW_PLAYRATE = 750;
    public static final int SHADOW = 751;
    public static final int DOF = 754;
    public static final int MOTION_BLUR = 755;
    public static final int AMBIENT_OCCLUSION = 756;
    public static final int GLOBAL_ILLUMINATION = 759;

    /**
     * Non Operation Related.
     */
    public static final int NON_AISR = 753;
    public static final int VRS = 757;
    public static final int FRAME_GENERATION = 758;

    /**
     * Declared before RAY_TRACING although its value, 761, is one higher.
     */
    public static final int VOLUMETRIC_CLOUD = 761;
    public static final int RAY_TRACING = 760;

    public static final int VOLUMETRIC_FOG = 762;
    public static final int VOLUMETRIC_LIGHTING = 763;
    /**
     * ----- Object Count Limit -----
     * 1. Batch Count
     * 2. Animation Entity
     * 3. VFX Count
     */
    public static final int BATCH_COUNT = 721;
    public static final int ANIMATE_COUNT = 723;
    /**
     * Declared after ANIMATE_COUNT (723) although its value is 722.
     */
    public static final int VFX_COUNT = 722;
    public static final int SPAWN_INSTANCE_COUNT = 724;
}
