// Stand-in for the core SDK, which can't be had here: the device id model from the core's
// settings.
package com.brilavan.core.kinetic.mdid;

import com.brilavan.core.common.pattern.SingletonParent;
import com.brilavan.core.kinetic.api.CoreManager;

public class MdidManager extends SingletonParent {
    public static MdidManager getInstance() {
        return (MdidManager) getInstance(MdidManager.class);
    }

    public String getOther() {
        return CoreManager.getInstance().getSetting("lsn_model");
    }
}
