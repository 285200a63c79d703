package com.meltatra.im.client.api.test;

import com.sun.im.service.RegistrationListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TestRegistrationListener is implemented for testing the Registration
 * interface.
 * 
 */

public class TestRegistrationListener implements RegistrationListener {
	// Reference to the main iimtalk class that this listener is
	// acting on behalf of
	private iimtalk _iimtalk;

	// Registration fields prompted for first, in this order.
	private String[] registrationFields = {"username", "password", "first",
			"last", "name", "email" };

	/**
	 * Constructor
	 */
	public TestRegistrationListener(iimtalk iimtalk) {
		this._iimtalk = iimtalk;

	}

	/**
	 * Method to fill the various Registration information fields to be filled
	 * during user registration. Prompts the user for each of the information
	 * fields.
	 *  
	 */
	public boolean fillRegistrationInformation(Map fieldValuePairs,
			String serviceHost) {

		System.out.println();
		System.out.println("Please fill the registration fields");

		String fieldName = null;
		String value = null;
		Set fields = fieldValuePairs.keySet();
		List fieldList = new ArrayList();
		List unKnownFields = new ArrayList();
		// Fields in registrationFields that are present in the map are prompted first, followed by
		// the remaining map keys.
		for (int i = 0; i < registrationFields.length; i++) {
			if (fields.contains(registrationFields[i])) {
				fieldList.add(registrationFields[i]);
			}
		}
		Iterator keyIter = fields.iterator();
		while (keyIter.hasNext()) {
			Object key = keyIter.next();
			if (!fieldList.contains(key)) {
				unKnownFields.add(key);
			}
		}

		fieldList.addAll(unKnownFields);
		Iterator iter = fieldList.iterator();
		while (iter.hasNext()) {
			fieldName = (String) iter.next();
			// The current map value for the field is passed to the prompt along with the label.
			value = _iimtalk.prompt(fieldName + " : ", false, (String) fieldValuePairs
					.get(fieldName));
			// Answers are written back into the caller's map.
			fieldValuePairs.put(fieldName, value);

		}

		// Every callback notifies the iimtalk monitor, so a thread waiting on it resumes whatever
		// the outcome was.
		synchronized (_iimtalk) {
			_iimtalk.notifyAll();
		}
		
		// This always reports true; nothing here can refuse the fields.
		return true;

	}

	/**
	 * Invoked when registration is redirected to a URL
	 */
	public void redirected(URL new_url, String serviceHost) {
		System.out
				.println("Please follow " + new_url + " for registration");

		synchronized (_iimtalk) {
			_iimtalk.notifyAll();
		}

	}

	/**
	 * Invoked after successful registration
	 */
	public void registered(String serviceHost) {

		System.out
				.println("User was successfully registered on " + serviceHost);

		synchronized (_iimtalk) {
			_iimtalk.notifyAll();
		}

	}

	/**
	 * Invoked after successful Unregistration
	 */
	public void unregistered(String serviceHost) {

		System.out.println("User was successfully unregistered on "
				+ serviceHost);

		synchronized (_iimtalk) {
			_iimtalk.notifyAll();
		}

	}

	/**
	 * Invoked when registration fails
	 */
	public void registrationFailed(String errorCondition, String errMsg,
			String serviceHost) {

		System.out.println("Registration failed with error condition "
				+ errorCondition + "message: " + errMsg);

		synchronized (_iimtalk) {
			_iimtalk.notifyAll();
		}

	}

	/**
	 * Invoked when Unregistration fails
	 */
	public void unregistrationFailed(String errorCondition, String errMsg,
			String serviceHost) {

		System.out.println("Registration failed with error condition "
				+ errorCondition + "message: " + errMsg);

		synchronized (_iimtalk) {
			_iimtalk.notifyAll();
		}

	}

	/**
	 * Invoked after successful Registration Update
	 */
	public void registrationUpdated(String serviceHost) {

		System.out
				.println("Password  has been successfully changed by the "
						+ serviceHost);

		synchronized (_iimtalk) {
			_iimtalk.notifyAll();
		}

	}

	/**
	 * Invoked when Registration Update fails
	 */
	public void registrationUpdateFailed(String errorCondition, String errMsg,
			String serviceHost) {

		System.out.println("Registration update failed with error condition "
				+ errorCondition + "message: " + errMsg);

		synchronized (_iimtalk) {
			_iimtalk.notifyAll();
		}

	}
}
