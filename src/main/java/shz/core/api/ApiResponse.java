package shz.core.api;

/**
 * API响应(标记接口)
 */
public interface ApiResponse {
}
