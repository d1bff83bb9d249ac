package com.tencent.tavkit.composition.model;

import com.tencent.tavkit.composition.video.TAVVideoEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TAVKit's per-clip video settings (vendor SDK, not served): content mode and effects.
 */
public class TAVVideoConfiguration {

    public enum TAVVideoConfigurationContentMode {
        aspectFit,
        aspectFill
    }

    /**
     * Only stored and copied here; the real setting decides how a clip's frame is fitted into the
     * render size.
     */
    private TAVVideoConfigurationContentMode contentMode = TAVVideoConfigurationContentMode.aspectFit;
    private final List<TAVVideoEffect> effects = new ArrayList<>();

    public void setContentMode(TAVVideoConfigurationContentMode contentMode) {
        this.contentMode = contentMode;
    }

    public void addEffect(TAVVideoEffect effect) {
        effects.add(effect);
    }

    public List<TAVVideoEffect> getEffects() {
        return effects;
    }

    public TAVVideoConfiguration copy() {
        TAVVideoConfiguration copy = new TAVVideoConfiguration();
        copy.contentMode = contentMode;
        copy.effects.addAll(effects);
        return copy;
    }
}
