/*
 * Mutable bean for connection-pool limits: an overall maximum, a default per-route maximum, and
 * per-host overrides as protocol:host:port:max strings. Its default constructor and setters give
 * it the shape ConfigUtil.loadConfig needs to fill it from YAML.
 */
package jwos.utility.net;

import java.util.List;

/**
 * <p><b>描述：</b>IntHub配置类，由 IntHubConfig.yml 加载。</p>
 */
public class IntHubConfig {

	// 连接池最大连接数
	private int poolMaxTotal;

	// 每个路由的默认最大连接数
	private int poolDefaultMaxPerRoute;

	// 按主机定制最大连接数，格式为 协议:主机:端口:最大连接数
	private List<String> poolPerHttpHostMax;

	public int getPoolMaxTotal() {
		return poolMaxTotal;
	}

	public void setPoolMaxTotal(int poolMaxTotal) {
		this.poolMaxTotal = poolMaxTotal;
	}

	public int getPoolDefaultMaxPerRoute() {
		return poolDefaultMaxPerRoute;
	}

	public void setPoolDefaultMaxPerRoute(int poolDefaultMaxPerRoute) {
		this.poolDefaultMaxPerRoute = poolDefaultMaxPerRoute;
	}

	public List<String> getPoolPerHttpHostMax() {
		return poolPerHttpHostMax;
	}

	public void setPoolPerHttpHostMax(List<String> poolPerHttpHostMax) {
		this.poolPerHttpHostMax = poolPerHttpHostMax;
	}
}
