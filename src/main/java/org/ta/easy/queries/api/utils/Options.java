/*
 * Bundles the taxi service, client and order that a request needs; both constructors set all three
 * fields, and the getters only read them back.
 */
package org.ta.easy.queries.api.utils;

import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;

public final class Options {
    private TaxiService service;
    private ClientModel client;
    private Order order;

    public Options(TaxiService service, ClientModel client, Order order) {
        this.service = service;
        this.client = client;
        this.order = order;
    }

    public Options(TaxiService service, ClientModel client) {
        this.service = service;
        this.client = client;
        // The two-argument form substitutes a newly constructed Order, so getOrder does not return
        // null on this path.
        this.order = new Order();
    }

    public TaxiService getService() {
        return service;
    }

    public ClientModel getClient() {
        return client;
    }

    public Order getOrder() {
        return order;
    }
}
