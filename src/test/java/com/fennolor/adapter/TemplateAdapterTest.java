/*
 * Builds TemplateAdapter compositions straight from PathManager paths and TemplateParser output,
 * without the SDK manager, and checks the TAVKit clips and audio configuration they produce. Files
 * are copied from the shared source.mp4 into a temporary tree whose t1 folder matches the template
 * id. Each parse calls setPathManager, then parseTemplateId, then parseTemplateJson, and
 * setVideoInfo runs before the composition or duration is read.
 */
package com.fennolor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fennolor.model.AudioEffectParams;
import com.fennolor.utils.Constants;
import com.fennolor.utils.PathManager;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;
import com.tencent.tavkit.composition.model.TAVAudioConfiguration;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateAdapterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File copyVideo(File to) throws Exception {
        to.getParentFile().mkdirs();
        // An absolute resource path, since this class sits in another package; without
        // REPLACE_EXISTING the target must not exist yet, which holds because new File creates
        // nothing.
        try (InputStream in = getClass().getResourceAsStream("/com/fennolor/source.mp4")) {
            Files.copy(in, to.toPath());
        }
        return to;
    }

    /** Template times count on the whole timeline: the opening and earlier time effects are taken off. */
    @Test
    public void timeEffectsSplitTheGameVideoWhereTheTemplateTimesFall() throws Exception {
        File root = tmp.newFolder("templates");
        copyVideo(new File(root, "t1/open.mp4"));
        PathManager paths = new PathManager(root.getPath(), tmp.getRoot().getPath());
        paths.setVideoPath(copyVideo(new File(tmp.getRoot(), "game.mp4")).getPath());
        // The play effect at 3000 is listed before the one at 2000, yet the clips must come out in
        // timeline order.
        String json = "{\"template_id\":\"t1\",\"effect_list\":["
                + "{\"effect_type\":\"opening\",\"element_id\":\"open.mp4\",\"type\":\"1\",\"start\":0,\"duration\":1000,\"part\":\"1\"},"
                + "{\"effect_type\":\"play\",\"element_id\":\"1\",\"start\":3000,\"duration\":500,\"tempo\":2},"
                + "{\"effect_type\":\"play\",\"element_id\":\"0\",\"start\":2000,\"duration\":1000},"
                + "{\"effect_type\":\"play\",\"element_id\":\"0\",\"start\":5000,\"duration\":500}]}";
        TemplateParser parser = new TemplateParser();
        parser.setPathManager(paths);
        parser.parseTemplateId(json);
        TemplateAdapter adapter = new TemplateAdapter(paths);
        adapter.setVideoInfo("t1", parser.parseTemplateJson(json), paths.getVideoPath(), "1", 1);

        TAVComposition composition = adapter.getTAVComposition();
        List<TAVClip> clips = composition.getVideoChannels().get(0);
        // {source start, source length, played length} in seconds: the opening, then the game video
        // played to 1 s, held 1 s (freeze at 2 s - 1 s), 1..2 s at 2x (3 s - 1 s - 1 s), played to
        // 3.5 s, held 0.5 s (5 s - 1 s - (1 s - 0.5 s)), played to its end
        float frame = 1 / 30f;
        float[][] expected = {{0, 1, 1}, {0, 1, 1}, {1, frame, 1}, {1, 1, 0.5f}, {2, 1.5f, 1.5f}, {3.5f, frame, 0.5f}, {3.5f, 0.5f, 0.5f}};
        assertEquals(expected.length, clips.size());
        for (int i = 0; i < expected.length; i++) {
            TAVClip clip = clips.get(i);
            assertEquals("start of " + i, expected[i][0], clip.getResource().getSourceTimeRange().getStart().getTimeSeconds(), 0.01f);
            assertEquals("source of " + i, expected[i][1], clip.getResource().getSourceTimeRange().getDuration().getTimeSeconds(), 0.01f);
            assertEquals("length of " + i, expected[i][2], clip.getDuration().getTimeSeconds(), 0.01f);
        }
        // Played lengths 1 + 1 + 1 + 0.5 + 1.5 + 0.5 + 0.5 add up to 6 s.
        assertEquals("6000.0", adapter.getDuration());
    }

    /** A second parse gives an empty list, as the first, for each effect type the template lacks. */
    @Test
    public void eachParseListsEveryEffectType() {
        TemplateParser parser = new TemplateParser();
        parser.setPathManager(new PathManager(tmp.getRoot().getPath(), tmp.getRoot().getPath()));
        String json = "{\"template_id\":\"t1\",\"effect_list\":[{\"effect_type\":\"font\",\"element_id\":\"font.ttf\"}]}";
        parser.parseTemplateId(json);
        // Parsing twice checks that a second parse neither drops the empty sticker list nor adds a
        // second font.
        for (int i = 0; i < 2; i++) {
            Map<Constants.EFFECT_TYPE, List> effects = parser.parseTemplateJson(json);
            assertEquals(0, effects.get(Constants.EFFECT_TYPE.STICKER).size());
            assertEquals(1, effects.get(Constants.EFFECT_TYPE.FONT).size());
        }
    }

    @Test
    public void backgroundMusicKeepsBothItsFadeInAndFadeOut() throws Exception {
        File root = tmp.newFolder("templates");
        copyVideo(new File(root, "t1/bgm.m4a"));
        PathManager paths = new PathManager(root.getPath(), tmp.getRoot().getPath());
        paths.setVideoPath(copyVideo(new File(tmp.getRoot(), "game.mp4")).getPath());
        // A 1 s fade from 0 to 1, and below a 1 s fade from 1 to 0.
        TAVAudioConfiguration.VolumeEdge fadeIn = new TAVAudioConfiguration.VolumeEdge(CMTime.fromSeconds(1), 0f, 1f);
        TAVAudioConfiguration.VolumeEdge fadeOut = new TAVAudioConfiguration.VolumeEdge(CMTime.fromSeconds(1), 1f, 0f);
        Map<Constants.EFFECT_TYPE, List> effects = new HashMap<>();
        effects.put(Constants.EFFECT_TYPE.BGM, Arrays.asList(new AudioEffectParams("bgm.m4a", 0, 3, 0.5f,
                Arrays.asList(new AudioEffectParams.VolumeEdge(fadeIn, true), new AudioEffectParams.VolumeEdge(fadeOut, false)))));
        TemplateAdapter adapter = new TemplateAdapter(paths);
        adapter.setVideoInfo("t1", effects, paths.getVideoPath(), "1", 1);

        TAVAudioConfiguration config = adapter.getTAVComposition().getAudios().get(0).getAudioConfiguration();
        // assertSame requires the very edge objects to reach the configuration, the one flagged
        // true as start edge and the one flagged false as end edge.
        assertSame(fadeIn, config.getStartVolumeEdge());
        assertSame(fadeOut, config.getEndVolumeEdge());
    }
}
