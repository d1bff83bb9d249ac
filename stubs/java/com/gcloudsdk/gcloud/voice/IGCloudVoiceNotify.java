// Stand-in for the GCloud Voice SDK (vendor SDK, served by no registry): the notify interface the
// engine calls back from Poll().
package com.gcloudsdk.gcloud.voice;

public interface IGCloudVoiceNotify {
    void OnApplyMessageKey(int code);
    void OnMicState(int state);
    void OnReportPlayer(int code, String openId);
    void OnRoomMemberInfo(int code, String roomName, int roomID, String openId);
    void OnStatusUpdate(int status, String roomName, int errorCode);
    void OnSpeechFileTranslate(int code, String fileid, String text, String filepath, int recordTime);
    void OnSpeechTranslate(int code, String fileid, String text, String filepath, int recordTime);
    void OnSpeechToText(int code, String fileid, String result);
    void OnSpeechFileToText(int code, String filePath, String text, int status);
    void OnMemberVoice(String roomName, int member, int status);
    void OnMemberVoice(String roomName, String openId, int memberID, int status);
    void OnMemberVoice(int[] array, int count);
    void OnRecording(char[] pAudioData, int nDataLength);
    void OnPlayingData(char[] pAudioData, int nDataLength);
    void OnPlayBGMEnd();
    void OnUserRndPcm(String strOpenid, int channel, int responseSeq, char[] rndPcm, int rndPcmLength);
    void OnRecordKaraokeDone(int fileId);
    void OnPlayRecordedFile(int code, String filePath);
    void OnEvent(int type, String info);
    void OnQuitRoom(int code, String roomName);
    void OnJoinRoom(int code, String roomName, int roomID);
    void OnRoleChanged(int code, String roomName, int roomID, int exclusive);
    void OnEnableRecvMagicVoice(int code, boolean bEnable);
    void OnEnableTranslate(int code, String roomName, int languageCode);
    void OnEnableMagicVoice(int code, String roomName, boolean bEnable);
    void OnMagicVoiceMsg(int code, String message);
    void OnDownloadFile(int code, String filePath, String fileID);
    void OnUploadFile(int code, String filePath, String fileID);
    void OnTextToSpeechFile(int code, String text, int language, String filePath);
    void OnTextToSpeech(int code, String text, int language, String fileID);
    void OnTextTranslate(int code, int srcLang, String srcText, int targetLang, String targetText);
    void OnTextToStreamSpeech(int code, String text, int errCode);
    void OnSTTReport(int code, String reportMessage, String data, String extra);
    void OnRealTimeTranslateText(String roomName, int memberID, String openId, int language, String text);
    void OnStreamSpeechToText(int code, int error, String result, String voicePath);
    void OnRSTSSpeechToSpeech(int code, int srcLang, int targetLang, String srcText, String targetText,
                              String targetFileID, int srcFileDuration, String sourceFileId);
    void OnRSTSSpeechToText(int code, int srcLang, int targetLang, String srcText, String targetText,
                            int srcFileDuration, String sourceFileId);
    void OnRSTS(int code, int srcLang, int targetLang, String srcText, String targetText,
                String targetFileID, int srcFileDuration, String sourceFileId);
}
