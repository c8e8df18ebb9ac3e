package com.ixderex.music.oauth;

/**
 * 与OAuth认证相关的操作接口
 *
 */
public interface OAuthInterface {

        /**
         * OAuth 认证授权回调接口
         *
         */
        public interface onAuthorizeFinishListener {

            /**
             * 认证授权结束.
             *
             * @param state
             *            状态码, 0 表示成功, 否则为错误码.
             */
            void onAuthorizeFinish(int state);
        }

        /**
         * Token 刷新后的回调通知
         *
         */
        public interface onRefreshTokenFinishListener {

            /**
             * Token刷新结束.
             *
             * @param state
             *            状态码, 0 表示成功, 否则为错误码.
             */
            void onRefreshTokenFinish(int state);
        }
}
