/*
 * Typed list event whose elements are ResourceInfo, delivered to resource finder subscribers.
 */
package com.dorsavia.soa.resfind;

import com.dorsavia.fmk2.util.evt.ListEvent;

public interface ResourceEvent extends ListEvent<ResourceInfo>
{
}
