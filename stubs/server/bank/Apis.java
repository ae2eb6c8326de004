/*
 * Part of the bank-server stand-in (see BankServer): the list of the API's parts, each of which
 * registers its paths.
 */
package bank;

final class Apis {
    private Apis() {
    }

    static void registerAll(BankServer server) {
        LoginApi.register(server);
        ApplyNowApi.register(server);
        HomeApi.register(server);
        TransferApi.register(server);
        BalanceApi.register(server);
        PaymentApi.register(server);
    }
}
