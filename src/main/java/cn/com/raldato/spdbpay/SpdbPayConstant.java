package cn.com.raldato.spdbpay;

public class SpdbPayConstant {
    /** Set by the pay page (JsInterface.setPageFlag): Back closes the pay screen. */
    public static boolean hasFinish = false;

    /** The permissions the pay page asks for through JsInterface.getHavePermission. */
    public enum PERMISSION {
        camera, photoAlbum, phoneSave, phoneState, address
    }
}
