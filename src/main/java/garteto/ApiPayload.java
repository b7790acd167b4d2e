/*
 * Plain Serializable holder; every field starts as an empty string rather than null.
 */
package garteto;

import java.io.Serializable;

/** Sign-up details the server hands back while an account is being created (AppMediator.setProfile). */
public class ApiPayload implements Serializable {
    public String first_name = "";
    public String last_name = "";
    public String email = "";
    public String cardid = "";
    public String extra1 = "";
    public String extra2 = "";
    public String temp_token = "";
}
