/*
 * Validates a user identity given as an object array.
 */
package xone.interfaces;

public interface IUserCredentialValidator {
	boolean ValidateUserCredentials (Object[] userIdentity) throws Exception;
}
