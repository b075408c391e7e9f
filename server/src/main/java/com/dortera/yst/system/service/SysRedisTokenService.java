package com.dortera.yst.system.service;

/**
 * <p>Title: SysRedisTokenService</p>
 * <p>Description: token的操作方法</p>
 */
public interface SysRedisTokenService {

    /**
     * Description: 通过token获取对应用户的ID
     * @param token 用户token
     * @return Long 返回对应的用户id
     */
    Long getUserIdByToken(String token);
}
