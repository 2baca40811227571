/*
 * Compose screens for the parent onboarding flow: a welcome screen, account registration, e-mail
 * confirmation with a six-digit code, and password recovery. Every screen except the welcome
 * screen reads and changes a shared TaltetiaModel, through register, emailAction, recover and
 * checkRecovery, and reacts in success callbacks. Recovery state lives in holders created by
 * ParentRecovery and passed by reference to requestCode and verifyCode, which change them from
 * those callbacks. The recovery stage goes from 0 to 1 after a code is requested and from 1 to 2
 * after a code is checked. Countdowns store deadlines on the SystemClock.elapsedRealtime clock and
 * are redrawn by LaunchedEffect loops.
 */
package com.taltetia.core

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.obj
import com.taltetia.platform.str
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.delay

@Composable fun ParentWelcome(onStart:()->Unit)=BoxWithConstraints(Modifier.fillMaxSize()){
 val viewportHeight=maxHeight
 // The scroll modifier gives the column unbounded height, so the minimum height of one viewport is
 // the space the weighted spacer below can grow into. On tall screens this pushes the illustration
 // and button to the bottom, and on short screens the content still scrolls.
 Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min=viewportHeight),horizontalAlignment=Alignment.CenterHorizontally){
  Spacer(Modifier.height(42.dp)); BrandMark(true,true); Spacer(Modifier.height(48.dp))
  Text("Mais perto,\nem cada caminho.",color=navy,fontSize=29.sp,fontWeight=FontWeight.ExtraBold,textAlign=TextAlign.Center,lineHeight=33.sp); Spacer(Modifier.height(14.dp))
  Text("Transporte escolar e muito mais,\nem um só lugar, para toda\na sua rotina familiar.",color=muted,fontSize=15.sp,textAlign=TextAlign.Center,lineHeight=22.sp)
  // The weight only takes space left over within the viewport-high minimum, so it shrinks to
  // nothing once the content is taller than the screen.
  Spacer(Modifier.weight(1f)); FamilyIllustration()
  Box(Modifier.fillMaxWidth().background(Color(0xFFFFFCF5)).padding(horizontal=16.dp,vertical=12.dp)){ActionButton("Começar  →",onStart)}
 }
}
/**
 * Keeps the artwork's 452 by 300 proportion at any width.
 */
@Composable fun FamilyIllustration()=ProposalArtwork("family",Modifier.fillMaxWidth().aspectRatio(452f/300f))

@Composable fun ParentRegistration(model:TaltetiaModel,onBack:()->Unit){
 var name by rememberSaveable{mutableStateOf("")}; var email by rememberSaveable{mutableStateOf("")}; var phone by rememberSaveable{mutableStateOf("")}; var password by rememberSaveable{mutableStateOf("")}; var confirmation by rememberSaveable{mutableStateOf("")}
 Page(""){
  ParentTitleBar("Criar conta",onBack); RegistrationSteps(0); Text("Seus dados",fontSize=24.sp,fontWeight=FontWeight.ExtraBold); Text("Vamos começar com algumas informações sobre você.",color=muted,fontSize=13.sp)
  Field("Nome completo",name,{name=it},parentStyle=true); Field("Telefone",phone,{phone=it},parentStyle=true); Field("E-mail",email,{email=it},parentStyle=true); Field("Senha",password,{password=it},secret=true,parentStyle=true); Text("Pelo menos 12 caracteres, com maiúscula, minúscula e número.",color=muted,fontSize=11.sp); Field("Confirmar senha",confirmation,{confirmation=it},secret=true,parentStyle=true)
  // The button checks only a few things: a non-blank name and phone, an e-mail containing "@", a
  // password of at least 12 characters, and a matching confirmation. For example, an 11-character
  // password keeps it disabled whatever else is entered. Name and e-mail are trimmed before
  // sending, while the phone and passwords are sent as typed.
  ActionButton("Continuar  →",{model.register(json("name" to name.trim(),"email" to email.trim(),"phone" to phone,"password" to password,"password_confirmation" to confirmation,"role" to "parent"))},enabled=name.isNotBlank()&&email.contains("@")&&phone.isNotBlank()&&password.length>=12&&password==confirmation)
 }
}
/**
 * Input is filtered to ASCII digits and cut to six. For example, pasting "12-34 567" becomes
 * "1234567" and then "123456". The field is disabled while LocalBusy is true.
 */
@Composable fun AccessCodeField(code:String,onCode:(String)->Unit){
 var focused by remember{mutableStateOf(false)}
 val busy = LocalBusy.current
 // The real text is drawn transparent; six boxes render the digits on top of it
 BasicTextField(code,{value->onCode(value.filter{it in '0'..'9'}.take(6))},Modifier.fillMaxWidth().height(64.dp).onFocusChanged{focused=it.isFocused}.semantics{contentDescription="Código de 6 dígitos"},
  enabled=!busy,textStyle=LocalTextStyle.current.copy(color=Color.Transparent,fontSize=24.sp),keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.NumberPassword),singleLine=true,
  cursorBrush=SolidColor(Color.Transparent),decorationBox={
   Box(Modifier.fillMaxWidth().height(64.dp)){
    Row(Modifier.fillMaxSize(),horizontalArrangement=Arrangement.spacedBy(7.dp)){
     repeat(6){index->
      val selected=focused&&code.length==index
      // The highlighted box is the slot at index code.length, which is the next digit to type.
      // With all six digits entered no box is highlighted, because index 6 does not exist.
      Box(Modifier.weight(1f).fillMaxHeight().border(1.dp,if(selected)blue else line,RoundedCornerShape(8.dp)),contentAlignment=Alignment.Center){
       Text(code.getOrNull(index)?.toString().orEmpty(),color=navy,fontSize=24.sp,fontWeight=FontWeight.Bold)
       if(selected)Box(Modifier.width(2.dp).height(24.dp).background(blue))
      }
     }
    }
    // The real, transparent text field is placed over the boxes, so taps on them focus it and open
    // the numeric keyboard.
    Box(Modifier.fillMaxSize().padding(vertical=16.dp)){it()}
   }
  })
}
@Composable fun ParentEmailVerification(model:TaltetiaModel){
 // Starts locked for 60 seconds if a code was already sent. rememberSaveable keeps both values
 // across configuration changes.
 var code by rememberSaveable{mutableStateOf("")}; var seconds by rememberSaveable{mutableIntStateOf(if(model.emailCodeSent) 60 else 0)}
 // Keyed on seconds, so each decrement restarts the effect one second later, counting down to 0.
 // Setting it back to 60 after a resend starts the count again.
 LaunchedEffect(seconds){if(seconds>0){delay(1000); seconds--}}
 // Read from the snapshot on every recomposition, so the step index, the title and whether the
 // code input appears all switch once email_verified becomes true.
 val user=model.snapshot.obj("user")
 Page(""){
  RegistrationSteps(if(user.optBoolean("email_verified")) 2 else 1); Text(if(user.optBoolean("email_verified"))"E-mail confirmado" else "Digite o código enviado",fontSize=24.sp,fontWeight=FontWeight.ExtraBold)
  Text(if(model.emailCodeSent)"Enviamos um código de 6 dígitos para ${user.str("email")}. Ele vale por 10 minutos." else "Solicite um código de 6 dígitos para confirmar ${user.str("email")}.",color=muted,fontSize=14.sp,lineHeight=21.sp)
  if(!user.optBoolean("email_verified")){
   AccessCodeField(code){code=it}
   ActionButton("Verificar e concluir",{model.emailAction("verify-email-code",json("code" to code)){model.screen = "home"}},enabled=code.length==6)
   // A successful resend clears the typed code and restarts the 60-second lock. The button also
   // stays disabled while the model is busy.
   TextButton(onClick={model.emailAction("email-code"){code="";seconds=60}},enabled=seconds==0&&!model.busy,modifier=Modifier.align(Alignment.CenterHorizontally)){Text(if(seconds==0)"Enviar novo código" else "Enviar novo código em ${seconds}s",color=blue,fontWeight=FontWeight.Bold)}
  }
  ParentNote("Seus dados ficam protegidos. Nunca compartilhe seu código de acesso.",icon=TaltetiaIcons.shield)
  // Leaves for home whether or not the e-mail is confirmed.
  ActionButton(if(user.optBoolean("email_verified"))"Continuar" else "Confirmar mais tarde",{model.screen = "home"},secondary=true)
 }
}
/**
 * On success, it clears the code and both password fields, moves to stage 1, and zeroes the
 * validity deadline until a code is checked. It also sets a 60-second resend lock on the monotonic
 * clock, which is not affected by changes to the wall clock.
 */
fun requestCode(model:TaltetiaModel,email:MutableState<String>,code:MutableState<String>,password:MutableState<String>,confirmation:MutableState<String>,stage:MutableIntState,validUntil:MutableLongState,cooldownEnd:MutableLongState){
  model.recover("forgot-password-code",json("email" to email.value.trim())){code.value="";password.value="";confirmation.value="";stage.intValue=1;validUntil.longValue=0L;cooldownEnd.longValue=SystemClock.elapsedRealtime()+60_000}
 }
val resendCode = ::requestCode // The resend button sends the same request as the first send.
fun verifyCode(model:TaltetiaModel,code:MutableState<String>,email:MutableState<String>,stage:MutableIntState,validUntil:MutableLongState,remaining:MutableLongState){
  // Captures the code and e-mail before the request, so the callback can tell whether the user
  // edited the code in the meantime.
  val submitted=code.value; val submittedEmail=email.value.trim()
  model.checkRecovery(submittedEmail,submitted){result->
   // Ignore answers for a code that was changed while the request was running
   if(stage.intValue==1&&code.value==submitted){
    // The validity is measured between the server's own two timestamps, so the device clock's
    // offset does not matter. For example, server_time 10:00:00Z and expires_at 10:10:00Z give 600
    // seconds. A missing or malformed value gives 0, and a negative span is raised to 0.
    val seconds=runCatching{
     val serverTime=Instant.parse(result.str("server_time"))
     val expiresAt=Instant.parse(result.str("expires_at"))
     Duration.between(serverTime,expiresAt).seconds
    }.getOrDefault(0L).coerceAtLeast(0L)
    // Turns the server span into a local deadline: with 600 seconds, this is now plus 600,000 ms.
    validUntil.longValue=SystemClock.elapsedRealtime()+seconds*1_000
    remaining.longValue=seconds
    stage.intValue=2
   }
  }
 }
@Composable fun ResendLabel(cooldown:MutableIntState)=Text(if(cooldown.intValue==0)"Enviar novo código" else "Enviar novo código em ${cooldown.intValue}s",color=blue,fontWeight=FontWeight.Bold)
@Composable fun ParentRecovery(model:TaltetiaModel,onBack:()->Unit){
 // Kept with rememberSaveable so the recovery progress and deadlines survive configuration
 // changes.
 val email=rememberSaveable{mutableStateOf("")}; val code=rememberSaveable{mutableStateOf("")}; val stage=rememberSaveable{mutableIntStateOf(0)}; val password=rememberSaveable{mutableStateOf("")}; val confirmation=rememberSaveable{mutableStateOf("")}
 val cooldownUntilMs=rememberSaveable{mutableLongStateOf(0L)}; val validUntilMs=rememberSaveable{mutableLongStateOf(0L)}
 // Plain remember is enough here, because the ticker recomputes both values from the saved
 // deadlines.
 val seconds=remember{mutableIntStateOf(0)}; val remaining=remember{mutableLongStateOf(0L)}
 // Ticks the resend cooldown and the code validity countdown
 LaunchedEffect(cooldownUntilMs.longValue, validUntilMs.longValue){
  // The cooldown rounds up: 59,001 ms left gives (59001+999)/1000 = 60, and it reaches 0 only once
  // the deadline has passed. The validity rounds down: 599,999 ms left gives 599. Polling every
  // 250 ms keeps the display within a quarter second, and the loop restarts whenever either
  // deadline changes.
  while(true){val now=SystemClock.elapsedRealtime(); seconds.intValue=((cooldownUntilMs.longValue-now+999)/1000).coerceAtLeast(0L).toInt(); remaining.longValue=((validUntilMs.longValue-now)/1000).coerceAtLeast(0L); delay(250)}
 }
 // Verifies automatically shortly after the sixth digit is typed
 LaunchedEffect(code.value,stage.intValue){
  // Because the effect is keyed on the code, changing a digit within the 400 ms cancels the
  // pending check. The check is skipped if the model is already busy.
  if(stage.intValue==1&&code.value.length==6){delay(400); if(!model.busy)verifyCode(model,code,email,stage,validUntilMs,remaining)}
 }
 // The password needs at least 12 characters with at least one uppercase letter, one lowercase
 // letter and one digit. For example, "Senhaforte12" passes and "senhaforte12" fails.
 val strongPassword=password.value.length>=12&&password.value.any(Char::isUpperCase)&&password.value.any(Char::isLowerCase)&&password.value.any(Char::isDigit)
 // Passes the state holders themselves, not their values, so the content can read and change the
 // shared recovery state directly.
 Page(""){ParentRecoveryContent(stage,onBack,code,model,email,password,confirmation,validUntilMs,cooldownUntilMs,strongPassword,remaining,seconds)}
}
