// Stand-in for Wortise's com.wortise.ads.consent.models.ConsentData: the consent part of the consent configuration.
package com.wortise.ads.consent.models

class ConsentData
