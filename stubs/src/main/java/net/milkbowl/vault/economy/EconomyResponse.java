// Stand-in for the Vault API (net.milkbowl.vault.economy.EconomyResponse).
package net.milkbowl.vault.economy;

/**
 * The outcome of an economy call.
 */
public class EconomyResponse {
    private final ResponseType type;

    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    public EconomyResponse(ResponseType type) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
