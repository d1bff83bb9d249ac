package top.calsanex.tencent_im_plugin.dispatch;

import java.util.Map;

public class TimMessageDispatcher {

    private TimMessageDispatcher(){

    }

    public void regConsumer(String messageType, TimMessageConsumer consumer){

    }

    public void removeConsumer(String messageType, TimMessageConsumer consumer){

    }

    public void dispatchMessage(String messageType, Map<String,Object> message){

    }

    public interface TimMessageConsumer{
        void dispatch(Map<String,Object> message);
    }

    public static TimMessageDispatcher getInstance(){
        // Each call builds a fresh dispatcher through the private constructor, so callers share no
        // state.
        return new TimMessageDispatcher();
    }

}
