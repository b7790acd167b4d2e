package menu.quor.more;

import garteto.AppMediator;
import garteto.ServerApi;
import garteto.ServerRule;
import garteto.UserProfile;

/** Test support: a fresh app state with Sam signed in at North Campus and its cafeterias loaded. */
public final class SignedIn {
    private SignedIn() {
    }

    public static UserProfile sam() {
        AppMediator.instance = null;
        AppMediator.getInstance();
        ServerRule.settle();
        new ServerApi(null).loginWithEmailAndPassword("sam@north.example", "Passw0rd!", 1);
        ServerRule.await(() -> AppMediator.getInstance().getUser() != null && !AppMediator.getInstance().getCafeterias().isEmpty());
        ServerRule.settle();
        return AppMediator.getInstance().getUser();
    }
}
