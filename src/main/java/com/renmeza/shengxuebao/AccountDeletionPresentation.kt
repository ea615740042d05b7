/*
 * Fixed Chinese copy for the account-deletion section: title, summary, risk notice and default
 * reason.
 */
package com.renmeza.shengxuebao

/** 注销区域展示文案。 */
object AccountDeletionPresentation {
    const val title: String = ""
    const val summary: String = "提交账号注销申请，平台将在核验订单、发票、权益和结算记录后处理。"
    const val riskNotice: String =
        "账号注销会影响登录、课程权益、学习记录、收藏和第三方绑定。" +
            "已完成的订单、发票、支付流水和依法需要留存的记录，会按法律法规和平台规则保存。"
    const val defaultReason: String = ""
}
