package norrario.procutterrd.procuttercommon.service.wifi
