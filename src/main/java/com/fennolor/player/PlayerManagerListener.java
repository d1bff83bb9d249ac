/*
 * Receives events from CreativePlayManager. The export callbacks are meant for the Exporter, which
 * is given this listener. The rest carry playback position and duration in seconds, player status,
 * and texture requests from the player.
 */
package com.fennolor.player;

import com.tencent.tav.coremedia.TextureInfo;
import com.tencent.tav.player.IPlayer;
import com.tencent.tav.player.Player;

import org.json.JSONException;

public interface PlayerManagerListener {

    void onExporting(float progress);

    void onExportCompleted(String path, long fileSize);

    void onExportError(int errorCode);

    void onExportCancel();

    void onExportStart();

    void onPositionChanged(float position, float duration);

    void onStatusChanged(IPlayer.PlayerStatus playerStatus, Player player) throws JSONException;

    void getTextureID(TextureInfo textureInfo);

}
