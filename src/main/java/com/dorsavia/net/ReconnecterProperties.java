package com.dorsavia.net;

import com.dorsavia.util.PropertyInfo;

public interface ReconnecterProperties extends ReconnecterPI {

    /**
     * init() reads this alias, so the key is "disableAutomaticConnection".
     */
    PropertyInfo DISABLED = DISABLE_AUTOMATIC_CONNECTION;

    /** Instance of a reconnecter that was created on a given connectable */
    String _INSTANCE = "_reconnecter";
}
