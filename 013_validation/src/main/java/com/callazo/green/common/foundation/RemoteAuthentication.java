package com.callazo.green.common.foundation;

/**
 * Checks a user's name and password against a remote authentication service.
 */
public interface RemoteAuthentication {

    /**
     * @return what the service granted the user, or null when it gave no answer
     */
    public Result authenticate(String userName, String password, String authenticationType) throws Exception;

    /**
     * The answer of the service: the user, how they were authenticated and the private and public
     * authorizations granted.
     */
    public static class Result {
        public final String userName;
        public final String authenticationType;
        public final String privateAuthorization;
        public final String publicAuthorization;

        public Result(String userName, String authenticationType, String privateAuthorization,
                      String publicAuthorization) {
            this.userName = userName;
            this.authenticationType = authenticationType;
            this.privateAuthorization = privateAuthorization;
            this.publicAuthorization = publicAuthorization;
        }
    }
}
