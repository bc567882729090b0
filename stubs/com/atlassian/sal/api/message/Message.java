// Host API stand-in.
package com.atlassian.sal.api.message;

public interface Message {
}
