package org.ta.easy.service;

import org.ta.easy.queries.api.CheckStatusOrder;

/**
 * What StatusObserver hands to its bound client: the same results as a status request.
 */
public interface OnStatusObserverListener extends CheckStatusOrder.OnStatusOrderListener {
}
