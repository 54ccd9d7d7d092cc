package app.callback;

/**
 * Receives a ticket from the account API, or null when none could be fetched.
 */
public interface TicketCallback {
    void onTicket(String ticket);
}
