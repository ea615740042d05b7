// A stand-in for the carrier's one-tap phone number SDK, which no package registry serves; not
// that SDK. A plain device service: it reads the number that the device's TelephonyManager reports
// and answers a token for it that the stand-in server (stubs/api-server.py) reads the number from.
package carrier.onetap

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import com.renmeza.shengxuebao.NumberAuthResult

class OneTapNumberAuth(private val context: Context) {
    fun getLoginToken(): NumberAuthResult {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
            return NumberAuthResult.unavailable("未获得读取本机号码的权限，请使用短信验证码")
        }
        val telephony = context.getSystemService(TelephonyManager::class.java)
        val number = runCatching { telephony?.line1Number }.getOrNull().orEmpty().filter(Char::isDigit).takeLast(11)
        if (!Regex("1\\d{10}").matches(number)) {
            return NumberAuthResult.unavailable("未检测到本机号码，请使用短信验证码登录")
        }
        return NumberAuthResult(success = true, token = "stub-onetap:$number", code = "600000", message = "")
    }
}
