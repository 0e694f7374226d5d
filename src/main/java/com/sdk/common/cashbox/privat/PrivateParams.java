package com.sdk.common.cashbox.privat;

/*

  Общие параметры всех запросов касс
  Private
 */

public class PrivateParams {
}
