/*
 * Callback that receives whether an entered PIN was correct.
 */
package au.com.evrino.fvb;

public interface PinListener {
    void onOk(Boolean isPinCorrect);
}
