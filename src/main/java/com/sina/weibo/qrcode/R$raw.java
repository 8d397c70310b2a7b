package com.sina.weibo.qrcode;
