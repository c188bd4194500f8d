/*
 * Customer ticket holder that adds nothing beyond the HasTickets contract.
 */
package com.dorsavia.psrv.repo;

public interface CustomerTickets extends HasTickets {
}
