/*
 * Server-side dispatcher for the control messages a client subscription sends outside its open
 * request. onData reads the subscription's request id and an op byte, looks up the matching
 * subscription and applies cancel, credit request, or id add and remove. The layouts match what
 * AbstractClientSubscription and AbstractClientIdSubscription write.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.fmk2.util.IdSubscription;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.proto.ibus.IbusFrontEnd;

/**
 * Server-side handler for subscription requests.
 */
public abstract class AbstractSubscriptionHandler extends AbstractRequestHandler {

    private static final Log log = Logging.get(AbstractSubscriptionHandler.class);

    public AbstractSubscriptionHandler(IbusFrontEnd<?> fe, String reqName) {
        super(fe, reqName);
    }

    @Override
    public void onData(final int peerId, final byte[] data, final int offset, final int length,
                       final boolean isCopy) throws Exception {
        // A one-element array holds the read position, so each BAIO read advances it past the
        // bytes it consumed.
        final int[] pos = new int[]{offset};
        final int reqId = BAIO.readInt(data, pos);
        Subscription sub = getSubscription(peerId, reqId);
        // The op byte comes right after the 4-byte request id. For REQUEST_MORE the 8-byte credit
        // count follows it, and for ADD_IDS and REMOVE_IDS the id array follows it.
        switch (BAIO.read8(data, pos)) {
            case Ops.CANCEL:
                sub.cancel();
                break;
            case Ops.REQUEST_MORE:
                long n = BAIO.readLong(data, pos);
                sub.request(n);
                break;
            // The id ops are only valid for subscriptions that implement IdSubscription.
            case Ops.ADD_IDS:
                ((IdSubscription) sub).addIds(BAIO.readLongArray(data, pos));
                break;
            case Ops.REMOVE_IDS:
                ((IdSubscription) sub).removeIds(BAIO.readLongArray(data, pos));
                break;
            default:
                log.warn("Invalid operation %d on %s", data[offset + 4], sub);
        }
    }

    /**
     * Gets the subscription of a remote client from a service-specific implementation.
     *
     * @param peerId the bus ID of the remote client
     * @param reqId  the request ID
     * @return the subscription
     */
    protected abstract Subscription getSubscription(int peerId, int reqId);

}
