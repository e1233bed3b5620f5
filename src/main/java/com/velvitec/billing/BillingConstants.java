/*
 * Holds one base64 public key string, both whole and split into two parts.
 */
package com.velvitec.billing;

public class BillingConstants {
    static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvynFciAw6j2l0NDxJdkrc2JefoUyHoi2AASo9Ai7oZ7GnlkDYxNAQOOKEWQMtmiY1mnJBLoQxYGf7PZ92KrkC0wTAlZuc7lUQu+CfPzN6Up8dp0N6O0v525wiT7J+n9H3NBq1vFZOmjfDoinUE+VEu7u8inN27W+fi0EvFDlR0NlAlR79YLr6xCCmnFEsaLV5Mcq++YzCVtrBbXBDHXRCbZ/w9cMyrT7uT1dE44RWsKrfJ2BacStKSlqDBYLAdxyN9eoiUBfdnzUt9p2sbsY7769GqSXf468Q+bcddQQmtQCvSEWplC8U9dhkYMMT4Llp6OhCfgaflMjYd87GERTVQIDAQAB";
    /**
     * publicKey1 followed by publicKey2 gives exactly the text of base64EncodedPublicKey; all
     * three fields are package-private.
     */
    static final String publicKey1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvynFciAw6j2l0NDxJdkrc2JefoUyHoi2AASo9Ai7oZ7GnlkDYxNAQOOKEWQMtmiY1mnJBL";
    static final String publicKey2 = "oQxYGf7PZ92KrkC0wTAlZuc7lUQu+CfPzN6Up8dp0N6O0v525wiT7J+n9H3NBq1vFZOmjfDoinUE+VEu7u8inN27W+fi0EvFDlR0NlAlR79YLr6xCCmnFEsaLV5Mcq++YzCVtrBbXBDHXRCbZ/w9cMyrT7uT1dE44RWsKrfJ2BacStKSlqDBYLAdxyN9eoiUBfdnzUt9p2sbsY7769GqSXf468Q+bcddQQmtQCvSEWplC8U9dhkYMMT4Llp6OhCfgaflMjYd87GERTVQIDAQAB";
}
