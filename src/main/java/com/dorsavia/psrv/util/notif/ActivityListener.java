/*
 * Receives ActivityEvent values; ActivityNotifierImpl delivers them through onNext.
 */
package com.dorsavia.psrv.util.notif;

import com.dorsavia.fmk2.util.Subscriber;

public interface ActivityListener extends Subscriber<ActivityEvent> {
}
