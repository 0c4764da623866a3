/*
 * Builds a Failsafe retry policy for results of type T and keeps the most recently built policy in
 * the instance.
 */
package com.lorveno.agent.utils;

import com.lorveno.props.Constants;

import dev.failsafe.RetryPolicy;
import dev.failsafe.RetryPolicyBuilder;

import java.time.Duration;

public class CustomRetryPolicyTemplate<T> {

	private RetryPolicy<T> retryPolicy;
	private static final String INVALID = "[ Invalid Details. ]";
	
	public CustomRetryPolicyTemplate() {
	}
	
	public CustomRetryPolicyTemplate(RetryPolicy<T> retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	@SuppressWarnings("unchecked")
	public RetryPolicy<T> retryPolicyTemplate() {
		RetryPolicyBuilder<T> builder = RetryPolicy.<T>builder()
				.handle(Exception.class);
		// Any exception is retried after a fixed delay up to a set count, while a result equal to
		// the INVALID string stops retrying; the cast to T compiles only because of erasure.
		this.retryPolicy = builder
				.withDelay(Duration.ofMillis(Constants.DELAY_IN_MILLIS))
				.withMaxRetries(Constants.MAX_RETRIES)
				.abortWhen((T) INVALID)
				.build();

		return this.retryPolicy;
	}
}
