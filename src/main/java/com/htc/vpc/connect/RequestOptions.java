package com.htc.vpc.connect;

/**
 * VPC request options contains tag and priority  for general purpose usage.
 *
 */
public final class RequestOptions {
	
	/**
	 * Package-private, so instances come from RequestManager.createOptions. A null priority
	 * becomes Normal here, but setPriority still accepts null later.
	 */
	RequestOptions(Object tag, Priority priority) {
		setTag(tag);
		setPriority((priority == null) ? Priority.Normal : priority);
	}

	private Priority mPriority;

	private Object mTag;

	/**
	 * enumeration type to describe Priority semantic
	 *
	 */
	public enum Priority {
		Low, Normal, High, Immediate
	}
	
	/**
	 * get priority of request.
	 * @return the priority of request.
	 */
	public Priority getPriority() {
		return mPriority;
	}

	/**
	 * set priority of request.
	 * @param priority
	 */
	public void setPriority(Priority priority) {
		mPriority = priority;
	}

	/**
	 * get tag of request.
	 * @return tag instance of request.
	 */
	public Object getTag() {
		return mTag;
	}

	/**
	 * set tag of request
	 * @param tag
	 */
	public void setTag(Object tag) {
		mTag = tag;
	}

	@Override
	public String toString() {
		// Renders as {tag},{priority}, e.g. {null},{Normal}.
		return new StringBuilder("{").append(getTag()).append("},{").append(getPriority()).append("}").toString();
	}
}
