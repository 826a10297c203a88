package shz.core.api;

/**
 * API请求
 *
 * @param <D> 请求数据类型
 * @param <T> 响应类型
 */
public interface ApiRequest<D, T extends ApiResponse> {
    /**
     * 执行请求
     *
     * @param data 请求数据
     * @return 响应
     */
    T execute(D data);
}
